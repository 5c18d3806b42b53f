/*
 * Shows a bottom sheet that titles a batch of books by count and lists their covers, then hands
 * the batch to a listener when the user presses the download area. The constructor fills the
 * title, message and cover row from bookItems, while the list later passed to the listener is
 * books, a separate list given by the caller. Pressing download always closes the sheet first.
 * With confirmRequired set, an alert stands between the press and the callback; otherwise the
 * callback runs at once. The cancel area only closes the sheet.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.List;

public class BookImageDialog extends BaseBottomSheetDialog {
    /**
     * Read at click time, so a listener set after construction still receives the callback; while
     * it is null, presses only close the sheet.
     */
    private OnConfirmListener listener;
    private List books;
    private List bookItems;
    private Context context;
    private boolean confirmRequired;

    public interface OnConfirmListener {
        void onConfirm(List books);
    }

    public BookImageDialog(Context context, FragmentManager fragmentManager, List books, boolean confirmRequired, List bookItems) {
        super(context, fragmentManager, 2131493043, true);
        this.context = context;
        this.books = books;
        this.confirmRequired = confirmRequired;
        this.bookItems = bookItems;
        updateViews();
    }

    private void updateViews() {
        int count = bookItems.size();
        
        TextView title = contentView.findViewById(2131297208);
        TextView message = contentView.findViewById(2131297206);
        BookImageListScrollView bookImageGallery = contentView.findViewById(2131297207);

        // Exactly one item picks the singular title and message strings; any other count, zero
        // included, picks the plural pair. The count is formatted into the title, and the same
        // cover list is shown either way.
        if (count == 1) {
            title.setText(String.format(context.getResources().getString(2131755602), count));
            message.setText(2131755603);
            bookImageGallery.setBookImageUrl(bookItems);
        } else {
            title.setText(String.format(context.getResources().getString(2131755605), count));
            message.setText(2131755604);
            bookImageGallery.setBookImageUrl(bookItems);
        }
    }

    @Override
    protected void onBindView(Context context, View view) {
        LinearLayout download = view.findViewById(2131297204);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing comes before the branch, so the sheet is gone even if the user then
                // backs out of the alert.
                hideSheet();
                
                if (confirmRequired) {
                    new AlertDialog.Builder(context)
                            .setTitle(2131755198)
                            .setMessage(2131755197)
                            .setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener == null) {
                                        return; 
                                    }
                                    
                                    // An empty books list ends the confirm path here without
                                    // calling the listener.
                                    int bookCount = books.size();
                                    if (bookCount <= 0) {
                                        return;
                                    }

                                    listener.onConfirm(books);
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Let the back key through; consume every other key
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            }).show();
                } else {
                    if (listener == null) {
                        return;
                    }

                    listener.onConfirm(books);
                }
            }
        });

        View cancel = contentView.findViewById(2131297205);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });

    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}

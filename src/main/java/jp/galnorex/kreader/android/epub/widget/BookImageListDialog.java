/*
 * Shows a bottom sheet of book covers with a caption giving the count and volume name, plus a
 * label picked by the calling screen type. The confirm area hands the whole list to the listener,
 * and both clickable areas close the sheet. The constructor calls updateViews right away and reads
 * contentView there, so it depends on the superclass constructor having set that view up.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.dialog.ScreenClass;

import java.util.ArrayList;
import java.util.List;

public class BookImageListDialog extends BaseBottomSheetDialog {
    /**
     * Kept for the string-resource lookups in updateViews.
     */
    private Context context2;
    private List books = new ArrayList<>();
    private OnBooksSelectedListener listener;
    private ScreenClass type;

    /**
     * Read at click time, so a listener set after construction still receives the selection.
     */
    public void setListener(OnBooksSelectedListener listener) {
        this.listener = listener;
    }

    public BookImageListDialog(Context context, FragmentManager fragmentManager, ScreenClass type, List books, String volName) {
        super(context, fragmentManager, 2131493041, true);
        this.context2 = context;
        this.books = books;
        this.type = type;

        updateViews(volName);
    }


    private void updateViews(String volName) {
        BookImageListScrollView mBookImageListScrollView = (BookImageListScrollView) contentView.findViewById(2131297197);
        TextView tvVolName = (TextView) contentView.findViewById(2131297198);
        TextView tvType = (TextView) contentView.findViewById(2131298033);

        // A format string is picked for a count of one versus any other count; both receive the
        // count and volName.
        if(books.size() == 1){
            tvVolName.setText(String.format(context2.getResources().getString(2131755590), books.size(), volName));
        }else{
            tvVolName.setText(String.format(context2.getResources().getString(2131755591), books.size(), volName));
        }

        // For any other screen type, the label keeps whatever text the layout gives it.
        if(type == ScreenClass.CLASS_BOOKSHELF_DETAIL){
            tvType.setText(2131755588);
        }else if(type == ScreenClass.CLASS_BOOK_LIST){
            tvType.setText(2131755315);
        }
        // An empty list leaves the scroll view without image URLs.
        if(books.size() == 0){
            return;
        }
        mBookImageListScrollView.setBookImageUrl(books);
    }

    @Override
    protected void onBindView(Context context, View view) {
        ((LinearLayout)view.findViewById(2131297195)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, the click only closes the sheet.
                if(listener == null){
                    hideSheet();
                    return;
                }
                // The listener gets the same list object that was passed to the constructor.
                listener.onSelected(books);
                hideSheet();
            }
        });

        view.findViewById(2131297196).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSheet();
            }
        });


    }

    public interface OnBooksSelectedListener{
        void onSelected(List item);
    }
}

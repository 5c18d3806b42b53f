/*
 * Lets the user choose an action for a book from a bottom sheet that BaseBottomSheetDialog builds
 * from the book-action layout. Change is forwarded at once. Delete first asks for confirmation in
 * a yes/no AlertDialog, and only the yes answer reaches the listener. The listener can be set at
 * any time after construction, because the click handlers read the field only when a row is
 * tapped.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.ServerAction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

/**
 * Bottom sheet with change, delete and cancel rows; change and delete reach ActionListener as
 * ServerAction values, cancel reports nothing.
 */
public class ItemActionDialog extends BaseBottomSheetDialog {

    /**
     * While this is null, tapping change returns early and leaves the sheet open, and answering
     * yes to delete reports nothing.
     */
    private ActionListener listener;

    public ItemActionDialog(Context context, FragmentManager fragmentManager) {
        super(context, fragmentManager, R.layout.view_book_action, true);
    }

    @Override
    void onBindView(Context context, View view) {
        final LinearLayout changeLayout = view.findViewById(R.id.change_book_layout);
        final LinearLayout deleteLayout = view.findViewById(R.id.delete_book_layout);
        final LinearLayout cancelLayout = view.findViewById(R.id.cancel_action_layout);

        changeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // The sheet is hidden before the listener is told, so the listener runs after the
                // sheet has begun closing.
                hideSheet();
                listener.onAction(ServerAction.CHANGE);
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the confirmation appears, so answering no does not bring
                // the sheet back.
                hideSheet();

                // The builder uses the context field inherited from the base dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemActionDialog.this.context);
                builder.setTitle(getResources().getString(R.string.book_delete));
                builder.setMessage(getResources().getString(R.string.book_delete_message));

                builder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (listener == null) {
                                    return;
                                }
                                // Delete is reported only after the user confirms; answering no
                                // sends nothing.
                                listener.onAction(ServerAction.DELETE);
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public interface ActionListener {
        void onAction(ServerAction state);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}

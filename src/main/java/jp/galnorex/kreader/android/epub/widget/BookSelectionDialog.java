/*
 * Presents a bottom sheet for a list of books, sorting them at construction into books that need a
 * login and books that can be opened, and showing the book count with their cover images. Three
 * buttons route the user's choice: one hands every book to the callback, one hands only the
 * openable books or warns when none are, and one just closes the sheet. The callback is optional
 * and may be set after construction; until it is set, choosing books only hides the sheet.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookSelectionDialog extends BaseBottomSheetDialog {

    /**
     * Raw list whose elements are cast to BookInfoSource; the two lists below split it and are
     * filled once, by partitionBooks in the constructor.
     */
    private List books;
    private List readyBooks = new ArrayList<>();
    private List lockedBooks = new ArrayList<>();
    private Context context;
    private Callback callback;

    public BookSelectionDialog(Context context, FragmentManager fragmentManager, List books) {
        super(context, fragmentManager, R.layout.bottom_sheet_dialog, true);
        this.context = context;
        this.books = books;
        partitionBooks();
        showBookCount();
    }

    /**
     * A book is locked only when a login dialog can be built for it and it is not new; a new book,
     * or one with no login dialog, counts as ready, so each book lands in exactly one of the two
     * lists.
     */
    private void partitionBooks() {
        Iterator iterator = books.iterator();
        while (true) {
            if (!(iterator.hasNext())) {
                return;
            }

            BookInfoSource book = (BookInfoSource) iterator.next();
            AlertDialog.Builder loginDialogBuilder = jp.galnorex.kreader.android.epub.support.LoginPrompts.buildLoginDialog(context, book);

            if (loginDialogBuilder != null && !book.isNew()) {
                lockedBooks.add(book);
            } else {
                readyBooks.add(book);
            }
        }
    }

    private void showBookCount() {
        int count = books.size();
        TextView countText = (TextView) contentView.findViewById(R.id.bottom_sheet_text);
        BookImageListScrollView bookImageListView = (BookImageListScrollView) contentView.findViewById(R.id.bottom_sheet_book_view);
        // Only a count of exactly 1 picks the singular string, so an empty list also takes the
        // plural form; for 3 books the plural format receives 3.
        if (count == 1) {
            countText.setText(String.format(context.getResources().getString(R.string.bottom_sheet_book_one), count));
        } else {
            countText.setText(String.format(context.getResources().getString(R.string.bottom_sheet_books_plural), count));
        }
        bookImageListView.setBookImageUrl(books);
    }

    @Override
    protected void onBindView(Context context, View contentView) {

        LinearLayout buttonHolder = contentView.findViewById(R.id.bottom_sheet_buy_button_holder);
        buttonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
                if (callback == null) {
                    return;
                }
                callback.onAllBooksChosen(books);
            }

        });

        LinearLayout readButtonHolder = contentView.findViewById(R.id.bottom_sheet_read_button_holder);
        readButtonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
                // The sheet is already hidden in both outcomes. With an empty book list both sizes
                // are 0, so this branch shows the no-books alert rather than calling back with an
                // empty list.
                if (lockedBooks.size() == books.size()) {
                    (new AlertDialog.Builder(BookSelectionDialog.this.context))
                            .setMessage(R.string.no_books_downloaded)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    if (callback == null) {
                        return;
                    }
                    callback.onReadyBooksChosen(readyBooks);
                }
            }
        });

        View cancelButton = this.contentView.findViewById(R.id.bottom_sheet_cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onReadyBooksChosen(List readyBooks);
        void onAllBooksChosen(List allBooks);
    }
}

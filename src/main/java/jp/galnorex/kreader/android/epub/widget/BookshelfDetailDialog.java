/*
 * Builds a bottom sheet with a title that counts the books and a vertical RecyclerView of shelves
 * backed by BookshelfDetailAdapter. The constructor runs populate at once, so the adapter exists
 * before setCallback is called; the adapter's listener reads callback only when a row is tapped.
 * Adapter events are passed on after the sheet is hidden: onBookSelected becomes onBookRemoved and
 * onBookReselected becomes onBookAdded, each also given this dialog's books list.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;

/**
 * Dialog that shows the bookshelf list for the given books.
 */
public class BookshelfDetailDialog extends BaseBottomSheetDialog {
    private Context context10;
    /**
     * Books the dialog was opened for; counted in the title and passed to the adapter as its
     * header list.
     */
    private List books;
    /**
     * Rows the adapter shows as shelves; replaced by the callback's fetchBooks result.
     */
    private List selectedBooks;
    private BookDatabase shelfData;
    private BookshelfDao statsSource;
    private BookshelfDao2 settings;
    private BookshelfDetailCallback callback;

    public BookshelfDetailDialog(Context context, FragmentManager fragmentManager, BookDatabase bookDatabase, List booksInShelf, List selected, BookshelfDao bookshelfModel, BookshelfDao2 screenModel) {
        super(context, fragmentManager, 2131492995, true);
        this.context10 = context;
        this.shelfData = bookDatabase;
        this.statsSource = bookshelfModel;
        this.settings = screenModel;
        this.books = booksInShelf;
        this.selectedBooks = selected;
        populate();
    }

    private void populate() {
        TextView titleTextView = (TextView) contentView.findViewById(2131297055);
        // A count of exactly one uses one title string, and any other count, zero included, uses
        // the other; both are formatted with the count.
        int bookCount = books.size();
        if (bookCount != 1) {
            titleTextView.setText(String.format(context10.getResources().getString(2131755491), Integer.valueOf(books.size())));
        } else {
            titleTextView.setText(String.format(context10.getResources().getString(2131755490), Integer.valueOf(books.size())));
        }
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(2131297049);
        // Argument order matters here: selectedBooks becomes the adapter's row list and books
        // becomes its header list.
        BookshelfDetailAdapter adapter = new BookshelfDetailAdapter(context10, selectedBooks, shelfData, books, statsSource, settings);
        adapter.setListener(new BookshelfDetailAdapter.ItemCallback() {
            @Override
            public List fetchBooks() {
                // Uses callback with no null check, unlike the two methods below, so setCallback
                // must run before an accepted row tap reaches this.
                selectedBooks = callback.fetchBooks();
                return selectedBooks;
            }

            @Override
            public void onBookSelected(long id, Map selectedBook, List books) {
                // The sheet is hidden before the callback runs, and the callback gets this
                // dialog's books rather than the adapter's list.
                hideSheet();
                if (callback != null) {
                    callback.onBookRemoved(id, BookshelfDetailDialog.this.books, selectedBook, books);
                }
            }

            @Override
            public void onBookReselected(long id, Map selectedBook, List books) {
                hideSheet();
                if (callback != null) {
                    callback.onBookAdded(id, BookshelfDetailDialog.this.books, selectedBook, books);
                }
            }

        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(context10);
        BookListItemDecoration decoration = new BookListItemDecoration(context10, BookListItemDecoration.ListMode.BOOKSHELF_DETAIL);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    @Override
    void onBindView(Context context, View view) {
        // The close control hides the sheet without calling the callback.
        view.findViewById(2131297050).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSheet();
            }
        });
    }

    /**
     * Can be set after construction, because the listener reads this field only when a row is
     * tapped.
     */
    public void setCallback(BookshelfDetailCallback callback) {
        this.callback = callback;
    }

    /**
     * Callback used when books are added or removed.
     */
    public interface BookshelfDetailCallback {
        List fetchBooks();
        /**
         * Called for an accepted tap once the adapter's allChecked is already true, with the shelf
         * id, the dialog's books, the shelf's row Map and its placing items.
         */
        void onBookAdded(long id, List books, Map shelf, List selectedBooks);
        /**
         * Called for an accepted tap while the adapter's allChecked is still false; takes the same
         * arguments as onBookAdded.
         */
        void onBookRemoved(long id, List books, Map shelf, List selectedBooks);
    }
}

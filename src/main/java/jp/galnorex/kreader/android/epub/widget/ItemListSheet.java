/*
 * Shows a bottom sheet listing shelves in a vertical RecyclerView. A BookshelfAdapter fills the
 * rows and receives the database, both DAOs, the shelf list and the current selection. The
 * adapter's listener links the rows to the owner: it pulls the current selection from the Callback
 * and forwards saved selections. On a check or uncheck it hides the sheet and reports the book id
 * together with this sheet's shelf list. The title counts the shelves, and the no button only
 * hides the sheet.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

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

public class ItemListSheet extends BaseBottomSheetDialog {
    private Context context5;
    private BookDatabase bookDatabase;
    private BookshelfDao bookshelfDao;
    private BookshelfDao2 bookshelfDao2;
    /**
     * Set after construction through setCallback; loadBooks needs it, and the other adapter events
     * are skipped while it is null.
     */
    private Callback callback;
    /**
     * Starts as the selection passed in and is replaced each time the adapter calls loadBooks.
     */
    private List selected;
    private List items;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public ItemListSheet(Context context, FragmentManager fragmentManager, BookDatabase bookDatabase,
                         BookshelfDao bookshelfDao, BookshelfDao2 bookshelfDao2,
                         List shelves, List selectedItems) {
        // The base constructor binds the no button before the fields below are set; setupViews
        // runs only once items and selected are stored.
        super(context, fragmentManager, R.layout.view_book_list_bottom_sheet, true);
        this.context5 = context;
        this.bookDatabase = bookDatabase;
        this.bookshelfDao = bookshelfDao;
        this.bookshelfDao2 = bookshelfDao2;
        items = shelves;
        selected = selectedItems;

        setupViews();
    }

    private void setupViews() {
        TextView titleView = contentView.findViewById(R.id.add_book_list_dialog_title_view);
        // One shelf selects the singular string and any other count the plural; both are filled in
        // with the count.
        if (items.size() == 1) {
            titleView.setText(String.format(context5.getResources().getString(R.string.add_book_to_book_list_view), items.size()));
        } else {
            titleView.setText(String.format(context5.getResources().getString(R.string.add_book_to_book_lists_view), items.size()));
        }

        final RecyclerView recyclerView = (RecyclerView)contentView.findViewById(R.id.add_book_list_recyclerview);
        BookshelfAdapter adapter = new BookshelfAdapter(context5,selected, bookDatabase,items, bookshelfDao, bookshelfDao2);

        adapter.setListener(new BookshelfAdapter.BookshelfListener() {
            @Override
            public List loadBooks() {
                // Fetches the selection from the owner on every call and caches it in the field,
                // instead of returning the list given at construction.
                selected = callback.getItems();
                return selected;
            }
            @Override
            public void onCoversSelected(List selectedItems) {
                if (callback == null) {
                    return;
                }

                callback.onSelectionSaved(selectedItems);
            }

            @Override
            public void addBook(long bookId, Map books, List shelves) {
                // Hides the sheet before reporting, so it closes even when no callback is set.
                hideSheet();
                if (callback == null) {
                    return;
                }

                // Passes this sheet's full shelf list as the second argument, next to the
                // adapter's book map and shelf list.
                callback.onItemChecked(bookId, items, books, shelves);
            }
            @Override
            public void removeBook(long bookId, Map books, List shelves) {
                // As in addBook, the sheet closes first whether or not a callback is set.
                hideSheet();
                if (callback == null) {
                    return;
                }

                callback.onItemUnchecked(bookId, items, books, shelves);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context5);

        BookListItemDecoration itemDecoration = new BookListItemDecoration(context5, BookListItemDecoration.ListMode.BOOK_LIST);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    void onBindView(Context context, View contentView) {
        // The no button only hides the sheet; nothing is reported to the callback.
        contentView.findViewById(R.id.dialog_no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemListSheet.this.hideSheet();
            }
        });
    }

    public interface Callback {
        List getItems();

        void onItemChecked(long bookId, List shelves, Map books, List selectedShelves);

        void onItemUnchecked(long bookId, List shelves, Map books, List selectedShelves);

        void onSelectionSaved(List selectedItems);
    }
}

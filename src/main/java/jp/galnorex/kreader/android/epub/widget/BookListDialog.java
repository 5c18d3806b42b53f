/*
 * Bottom-sheet dialog that lists the books returned by the SearchHistoryDao in a RecyclerView
 * through a ShortcutAdapter. The constructor reads the list once and hands the same list to the
 * adapter, and the empty panel follows that list's size. The adapter's callbacks are wrapped: a
 * selection hides the sheet before it is passed on, and a data change is forwarded before the
 * empty panel is refreshed. setSelectionListener must be called before the adapter reports
 * anything, because the wrapper calls it without a null check.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;

import app.dialog.SearchSettingClickListener;

import app.db.SearchHistoryDao;

public class BookListDialog extends BaseBottomSheetDialog {

    /**
     * Outer receiver of adapter events, set through setSelectionListener and used by every wrapped
     * callback.
     */
    private ShortcutAdapter.ActionListener    selectionListener;

    private final SearchHistoryDao source;
    private final List<MyBookListData> books;

    public BookListDialog(Context context, FragmentManager fm, SearchHistoryDao source) {
        super(context, fm, R.layout.dialog_book_list, true);

        this.source = source;
        // Read once here; this dialog does not query the store again after construction.
        this.books  = source.getAll();

        setUpList();
    }

    /**
     * Static entry point into the private close handler, with the same effect as
     * handleCloseClicked.
     */
    public static void dispatchCloseClicked(BookListDialog dialog, View view) {
        dialog.onCloseClicked(view);
    }

    private void setUpList() {

        final View emptyView = contentView.findViewById(R.id.empty_panel);
        // Runs before the adapter exists, so the panel matches the initial list, e.g. visible when
        // getAll returned zero books.
        updateEmptyView(emptyView);

        RecyclerView list = contentView.findViewById(R.id.book_list);

        ShortcutAdapter adapter = new ShortcutAdapter(context, this.source, this.books);

        adapter.setListener(new ShortcutAdapter.ActionListener() {

            @Override
            public void onItemSelected(MyBookListData book) {
                hideSheet();
                selectionListener.onItemSelected(book);
            }

            @Override
            public void onDataChanged(boolean fromUser, boolean isEmpty) {
                selectionListener.onDataChanged(fromUser, isEmpty);
                // Only the empty case refreshes the panel, so nothing here hides it again when
                // items come back.
                if (isEmpty) {
                    updateEmptyView(emptyView);
                }
            }
        });

        list.setLayoutManager(new LinearLayoutManager(context));
        list.setHasFixedSize(true);
        list.setAdapter(adapter);
    }

    private void updateEmptyView( View emptyView ) {

        int count = books.size();
        // A count of zero shows the panel; any other size sets it INVISIBLE, which keeps its
        // layout space.
        if (count <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    void onBindView(Context context, View sheet) {
        // The close button's clicks go to a SearchSettingClickListener built with this dialog.
        sheet.findViewById(R.id.shortcut_close).setOnClickListener( new SearchSettingClickListener(this) );
    }

    private void onCloseClicked(View view) {
        hideSheet();
    }

    public void setSelectionListener(ShortcutAdapter.ActionListener listener) {
        selectionListener = listener;
    }

    public static void handleCloseClicked(BookListDialog dialog, View view) {
        dialog.onCloseClicked(view);
    }
}

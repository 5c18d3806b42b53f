/*
 * Adds a bottom gap below the last row of a RecyclerView so the final item does not sit flush with
 * the end of the list, and gives every other row zero offsets. The mode only picks which adapter
 * class the parent's adapter is cast to, and both branches add the same 32 dp gap.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class BookListItemDecoration extends RecyclerView.ItemDecoration {

    public enum ListMode {
        BOOKSHELF_DETAIL,
        BOOK_LIST,
    }

    private Context context;
    private ListMode mode;

    public BookListItemDecoration(Context context, ListMode mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // For a view not bound to an adapter position this is -1, which only matches maxIndex when
        // the adapter is empty.
        int index = parent.getChildAdapterPosition(view);
        int spacing = 0;
        if (mode == ListMode.BOOKSHELF_DETAIL) {
            // The parent's adapter must really be the class that matches the mode, or this cast
            // throws.
            BookshelfDetailAdapter adapter = (BookshelfDetailAdapter)parent.getAdapter();
            if (adapter != null) {
                // With 10 items maxIndex is 9, so only the row at position 9 gets the gap.
                int maxIndex = adapter.getItemCount() - 1;
                if (index == maxIndex) {
                    spacing = LayoutUtils.dpToPx(context, 32);
                }
            }
        } else if (mode == ListMode.BOOK_LIST) {
            BookshelfAdapter adapter = (BookshelfAdapter)parent.getAdapter();
            if (adapter != null) {
                int maxIndex = adapter.getItemCount() - 1;
                if (index == maxIndex) {
                    spacing = LayoutUtils.dpToPx(context, 32);
                }
            }
        }
        outRect.set(0, 0, 0, spacing);
    }
}

/*
 * Handles clicks on the bookshelf action control. It first checks the two static edit flags, then
 * looks for a current shelf page whose recycler view has a BookshelfAdapter4. Outside NORMAL mode
 * it shows a BookshelfActionPopup built from the selectable, filtered and counted items and wired
 * to a SelectionActionHandler. In NORMAL mode it shows a SharePopup handled by
 * BookshelfSetSelectionHandler. Both popups anchor at the activity's cover view, offset by the
 * status bar height.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.dialog.BookshelfActionPopup;
import app.dialog.SharePopup;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

class SelectionActionClickListener implements View.OnClickListener {

    final BookshelfViewPagerActivity activity;

    SelectionActionClickListener(BookshelfViewPagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // While editModeActive or editModeLocked is set on the activity, clicks are ignored.
        boolean editModeActive = BookshelfViewPagerActivity.editModeActive;
        boolean editModeLocked;
        if (editModeActive) {
            return;
        }
        editModeLocked = BookshelfViewPagerActivity.editModeLocked;
        if (editModeLocked) {
            return;
        }
        // With no current page, or below with no adapter, the click does nothing.
        BookshelfViewGroup currentShelfView = this.activity.getCurrentShelfView();
        if (currentShelfView == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) currentShelfView.findViewById(R.id.shelf_recycler_view);
        BookshelfAdapter4 adapter = (BookshelfAdapter4) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        // The handler keeps this same list object and re-derives selections from it each time an
        // action runs.
        List books = adapter.getBooks();
        int statusBarHeight = LayoutUtils.getStatusBarHeight(this.activity.getApplicationContext());
        // Any mode other than NORMAL, such as a selection mode, gets the action popup.
        if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
            BookshelfActionPopup menu = new BookshelfActionPopup(this.activity, this.activity.flattenSelectable(books), this.activity.filterWithDialog(books), this.activity.countShelfItems(books));
            menu.setActionHandler(new SelectionActionHandler(this, books, adapter, currentShelfView, recyclerView));
            menu.showAtAnchor(this.activity.coverView, statusBarHeight);
            return;
        }
        SharePopup popup = new SharePopup(this.activity);
        popup.setActionListener(new BookshelfSetSelectionHandler(this));
        popup.showAtAnchor(this.activity.coverView, statusBarHeight);
    }
}

package app.reader.glue;

import app.bookshelf.ui.BookInfoSource;

import android.view.View;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingPresenter;

/**
 * Holds a row's download state and book as captured at bind time.
 */
class CoverClickListener implements View.OnClickListener {
    final FinishReadingAdapter adapter;
    final boolean activeEntry;
    final boolean queued;
    final BookInfoSource book;
    final int position;

    CoverClickListener(FinishReadingAdapter adapterIn, boolean downloadActive, boolean downloadQueued, BookInfoSource bookRef, int index) {
        adapter = adapterIn;
        activeEntry = downloadActive;
        queued = downloadQueued;
        book = bookRef;
        position = index;
    }

    @Override
    public void onClick(View view) {
        // With no download running or queued, the tap reads the product's book. Otherwise only a
        // hidden book in progressive-start state asks for confirmation, and other taps do nothing.
        if (!activeEntry && !queued) {
            adapter.activity.requestRead(adapter.items.get(position));
            return;
        }
        if (book.isHidden()) {
            if (AppPreferences.isProgressiveStartState(adapter.activity)) {
                FinishReadingPresenter.buildConfirmDialog(adapter.activity, 2131755731, 2131755717, true, new DialogActionListener(this)).create().show();
            }
        }
    }
}

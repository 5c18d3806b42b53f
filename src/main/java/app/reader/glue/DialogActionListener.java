/*
 * Runs when the confirm dialog raised by a cover tap is accepted. If the tapped book is a
 * BookRecord that reports ready to open for the activity, the activity downloads and opens it;
 * otherwise the activity fetches the book's version.
 */
package app.reader.glue;

import app.bookshelf.ui.BookRecord;

import android.view.View;

class DialogActionListener implements View.OnClickListener {
    final CoverClickListener coverListener;

    DialogActionListener(CoverClickListener coverListener) {
        this.coverListener = coverListener;
    }

    @Override
    public void onClick(View view) {
        // The instanceof test comes first, so the cast and the readiness check only run on
        // BookRecord instances; any other book source always takes the fetch branch.
        if (coverListener.book instanceof BookRecord && ((BookRecord) coverListener.book).isReadyToOpen(coverListener.adapter.activity)) {
            coverListener.adapter.activity.requestDownloadAndOpen(coverListener.book);
        } else {
            coverListener.adapter.activity.requestFetch(coverListener.book.getVersion(), coverListener.adapter.activity, coverListener.book);
        }
    }
}

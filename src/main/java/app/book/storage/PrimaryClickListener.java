package app.book.storage;

import android.view.View;

public final class PrimaryClickListener implements View.OnClickListener {
    public final ShelfSyncTask handler;

    public PrimaryClickListener(ShelfSyncTask handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        // Forwards each click, with the clicked view, to ShelfSyncTask.onCancelClick.
        ShelfSyncTask.onCancelClick(this.handler, v);
    }
}

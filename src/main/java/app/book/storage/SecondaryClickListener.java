package app.book.storage;

import android.view.View;

public final class SecondaryClickListener implements View.OnClickListener {
    public final ShelfSyncTask handler;

    public SecondaryClickListener(ShelfSyncTask handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        // Forwards each click, with the clicked view, to ShelfSyncTask.onConfirmClick.
        ShelfSyncTask.onConfirmClick(this.handler, v);
    }
}

package app.book.storage;

import android.view.View;

public final class PrimaryClickListener implements View.OnClickListener {
    public final ListListener handler;

    public PrimaryClickListener(ListListener handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        // Forwards each click, with the clicked view, to ListListener.onCancelClick.
        ListListener.onCancelClick(this.handler, v);
    }
}

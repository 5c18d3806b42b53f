package app.book.storage;

import android.view.View;

public final class SecondaryClickListener implements View.OnClickListener {
    public final ListListener handler;

    public SecondaryClickListener(ListListener handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        // Forwards each click, with the clicked view, to ListListener.onConfirmClick.
        ListListener.onConfirmClick(this.handler, v);
    }
}

package app.reader.glue;

import android.view.View;

/**
 * Opens the book of a finished-reading row when its section is clicked. The uuid is fixed at
 * construction, and the clicked view is passed along.
 */
public final class DialogActionListenerHolder implements View.OnClickListener {
    public final FinishReadingAdapter adapter;
    public final String uuid;

    public DialogActionListenerHolder(FinishReadingAdapter adapter, String uuid) {
        this.adapter = adapter;
        this.uuid = uuid;
    }

    @Override
    public final void onClick(View view) {
        FinishReadingAdapter.onSectionClicked(adapter, uuid, view);
    }
}

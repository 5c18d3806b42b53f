/*
 * Lifecycle observer that casts each emitted value to the checklist view model's UiState and
 * passes it, with the dialog captured at construction, to the dialog's finish-state handler;
 * values of another type fail the cast.
 */
package app.dialog;

import androidx.lifecycle.Observer;

public final class FinishReadingObserver implements Observer {
    public final jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog owner;

    public FinishReadingObserver(jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog obj) {
        this.owner = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog.onFinishState(owner,
                (jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ChecklistViewModel.UiState) obj);
    }
}

/*
 * Adapts the sheet's confirm callback to the activity. Both the activity and the sheet that
 * produced the confirmation are kept, so the static handler knows which sheet to act on.
 */
package ui.additionalbook.listeners;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.widget.BookImageSheet;

public final class ActionCallback implements BookImageSheet.ConfirmListener {
    public final BookImageSheet dialogWidget;
    public final AdditionalBookListActivity activity;

    public ActionCallback(AdditionalBookListActivity activity, BookImageSheet dialogWidget) {
        this.activity = activity;
        this.dialogWidget = dialogWidget;
    }

    @Override
    public final void onConfirm() {
        // Passes both stored references, unchanged, in activity-then-sheet order.
        AdditionalBookListActivity.invokeShowSelectedPopup(activity, dialogWidget);
    }
}

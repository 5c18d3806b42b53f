/*
 * Handles the positive button of the confirm dialog that BookRowClickListener shows for a product
 * missing from the local store when the two-item choice does not apply. It clears the activity's
 * pendingDialog so later row taps can prompt again. It then sends the finish broadcast with the
 * product's store details and closes the activity.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final BookRowClickListener row;

    NegativeClickListener(BookRowClickListener row) {
        this.row = row;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.row.activity.pendingDialog = null;
        Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
        intent.putExtra("currentUri", this.row.activity.currentUri);
        intent.putExtra("goto_head", this.row.activity.pageState.isBookMarkSaveChk());
        intent.putExtra("finishToStore", true);
        intent.putExtra("finishToStoreUuid", this.row.product.getUuid());
        intent.putExtra("finishToStoreIsAdult", this.row.product.isR18());
        intent.putExtra("finishToStoreIsWauri", this.row.product.isWauri());
        intent.putExtra("action", "finish");
        // ChoiceClickListener builds the same intent; only isTwBuild adds the product id.
        if (BuildVariant.isTwBuild()) {
            intent.putExtra("finishToStoreProductId", this.row.product.getProductId());
        }

        LocalBroadcastManager.getInstance(this.row.activity).sendBroadcast(intent);
        this.row.activity.finish();
    }
}

/*
 * Handles the positive button of the two-item choice dialog that BookRowClickListener shows for
 * products missing from the local store. Item 0 asks SubscriptionUtil to add an entry for the
 * product, and PurchaseResultCallback handles the outcome. Item 1 sends the finish broadcast with
 * the product's store details and closes the activity.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.subscription.SubscriptionUtil;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class ChoiceClickListener implements View.OnClickListener {
    final BookRowClickListener row;
    final AlertDialog dialog;
    final Handler handler;

    ChoiceClickListener(BookRowClickListener row, AlertDialog dialog, Handler handler) {
        this.row = row;
        this.dialog = dialog;
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        ListView listView = this.dialog.getListView();
        // Logged at warn level; the position is read again below.
        KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());

        int position = listView.getCheckedItemPosition();
        if (position == 0) {
            SubscriptionUtil.addEntry(this.row.activity, this.row.product.getUuid(), true, this.handler, new PurchaseResultCallback(this));
            // Dismissed once addEntry has been called; the outcome arrives later through
            // PurchaseResultCallback.
            this.dialog.dismiss();
            return;
        }

        // With nothing checked the position is -1, and the dialog stays open because this listener
        // replaced the button's own dismiss.
        if (position != 1) {
            return;
        }

        this.dialog.dismiss();
        Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
        intent.putExtra("currentUri", this.row.activity.currentUri);
        intent.putExtra("goto_head", this.row.activity.pageState.isBookMarkSaveChk());
        // These extras match the ones NegativeClickListener sends.
        intent.putExtra("finishToStore", true);
        intent.putExtra("finishToStoreUuid", this.row.product.getUuid());
        intent.putExtra("finishToStoreIsAdult", this.row.product.isR18());
        intent.putExtra("finishToStoreIsWauri", this.row.product.isWauri());
        intent.putExtra("action", "finish");
        // The product id extra is added only in builds where isTwBuild is true.
        if (BuildVariant.isTwBuild()) {
            intent.putExtra("finishToStoreProductId", this.row.product.getProductId());
        }

        LocalBroadcastManager.getInstance(this.row.activity).sendBroadcast(intent);
        this.row.activity.finish();
    }
}

/*
 * Handles the outcome of the purchase check started by PurchaseStarter. A grant is only reported
 * to SubscriptionUtil. A denial is reported too and is then followed by a storage check: without
 * storage a toast is shown and the flow stops. With storage, a bookId containing a comma opens the
 * selected book directly, and any other id starts a refresh.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import java.util.HashMap;

import jp.galnorex.kreader.android.R;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;

class PurchaseCallback implements CourseStatusManager.StatusListener {
        
        final PurchaseStarter starter;
        
        PurchaseCallback(PurchaseStarter starter) {
            this.starter = starter;
        }
        
        @Override
        public void onPurchaseGranted(HashMap permissions) {
            
            SubscriptionUtil.showEntryErrors(starter.activity.hostActivity, permissions);
        }
        
        @Override
        public void onPurchaseDenied(HashMap permissions) {
            
            SubscriptionUtil.showEntryResults(starter.activity.hostActivity, permissions);
            
            // A new CourseStatusManager reads the entries from the same map that was passed to
            // the denial callback.
            boolean allowed = new CourseStatusManager().allResultsAre(permissions, CourseStatusManager.EntryResult.NO_ENTRY);
            
            if (!allowed) {
                Toast.makeText(starter.activity.hostActivity, R.string.permission_storage_denied_message, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            
            // A comma anywhere in bookId, such as "12,34", skips the refresh entirely.
            if (starter.bookId.contains(",")) {
                starter.activity.openSelectedBook();
                return;
            }
            
            // The refresh uses the activity's shared handler and true. A denial from it comes back
            // through RefreshListener to openSelectedBook.
            SubscriptionUtil.confirmEntryAsync(starter.activity.hostActivity,
                starter.bookId,
                starter.activity.handler,
                true,
                new RefreshListener(this));
        }
    }

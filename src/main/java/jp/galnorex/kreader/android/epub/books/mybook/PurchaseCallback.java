/*
 * Handles the outcome of the subscription sync started by PurchaseStarter. Errors are only shown
 * through SubscriptionUtil. Results are shown too and then checked for an entry: without one a
 * toast is shown and the flow stops. With one, a bookId containing a comma loads the subscribed
 * books directly, and any other id confirms its entry first.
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
        public void onResultsUpdated(HashMap permissions) {
            
            SubscriptionUtil.showEntryErrors(starter.activity.hostActivity, permissions);
        }
        
        @Override
        public void onStatesUpdated(HashMap permissions) {
            
            SubscriptionUtil.showEntryResults(starter.activity.hostActivity, permissions);
            
            // A new CourseStatusManager reads the entries from the same map that was passed to
            // this callback.
            boolean allowed = new CourseStatusManager().anyResultIs(permissions, CourseStatusManager.EntryResult.SUCCESS_ENTRY);
            
            if (!allowed) {
                Toast.makeText(starter.activity.hostActivity, R.string.subscription_label_sync_not_purchased, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            
            // A comma anywhere in bookId, such as "12,34", skips the refresh entirely.
            if (starter.bookId.contains(",")) {
                starter.activity.loadSubscribedBooks();
                return;
            }
            
            // The refresh uses the activity's shared handler and true. A denial from it comes back
            // through RefreshListener to loadSubscribedBooks.
            SubscriptionUtil.confirmEntryAsync(starter.activity.hostActivity,
                starter.bookId,
                starter.activity.handler2,
                true,
                new RefreshListener(this));
        }
    }

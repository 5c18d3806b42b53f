/*
 * Login check callback that, once the check lets it proceed, syncs the subscription entries for
 * a book in the activity's host. The outcome goes
 * to a PurchaseCallback, which reads bookId and activity back from this object.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.os.Handler;

import app.subscription.SubscriptionUtil;
import app.sync.LoginCheckTask;

class PurchaseStarter implements LoginCheckTask.LoginCallback {
        
        final MyBookListActivity activity;
        
        final String bookId;
        
        PurchaseStarter(MyBookListActivity activity, String bookId) {
            this.activity = activity;
            this.bookId = bookId;
        }
        
        @Override
        public void onLoginFailed() {
        }
        
        @Override
        public void onProceed() {
            // A new Handler is built on every run. The no-argument constructor binds it to the
            // calling thread's looper, so onRun needs a thread that has one.
            SubscriptionUtil.syncAllEntries(activity.hostActivity, new Handler(), new PurchaseCallback(this));
        }
    }

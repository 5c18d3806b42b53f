/*
 * Task callback that starts a purchase check for a book in the activity's host. The outcome goes
 * to a PurchaseCallback, which reads bookId and activity back from this object.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.os.Handler;

import app.subscription.SubscriptionUtil;
import tasks.BackgroundTask.TaskCallback;

class PurchaseStarter implements TaskCallback {
        
        final MyBookListActivity activity;
        
        final String bookId;
        
        PurchaseStarter(MyBookListActivity activity, String bookId) {
            this.activity = activity;
            this.bookId = bookId;
        }
        
        @Override
        public void onStart() {
        }
        
        @Override
        public void onRun() {
            // A new Handler is built on every run. The no-argument constructor binds it to the
            // calling thread's looper, so onRun needs a thread that has one.
            SubscriptionUtil.updateEntries(activity.hostActivity, new Handler(), new PurchaseCallback(this));
        }
    }

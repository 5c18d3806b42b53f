/*
 * On tap, registers a subscription entry for the book through SubscriptionUtil.addEntry, passing a
 * LoginCallback that reads this listener's presenter and bookId when status updates arrive.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.os.Handler;
import android.view.View;

import app.subscription.SubscriptionUtil;

class LoginClickListener implements View.OnClickListener {

    final FinishReadingPresenter presenter;
    final String bookId;
    final Handler handler;

    LoginClickListener(FinishReadingPresenter presenter, String bookId, Handler handler) {
        this.presenter = presenter;
        this.bookId = bookId;
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        SubscriptionUtil.addEntry(presenter.activity, bookId, true, handler, new LoginCallback(this));
    }

}

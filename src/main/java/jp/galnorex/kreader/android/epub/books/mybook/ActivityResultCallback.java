package jp.galnorex.kreader.android.epub.books.mybook;

import tasks.CompletionListener;
import tasks.CompletionResult;
import app.sync.UrlBuilder;

/**
 * Hands each completion result to dispatchBookResult, along with the captured activity and the
 * UrlBuilder that was current when this callback was created.
 */
public final class ActivityResultCallback implements CompletionListener {
    public final MyBookListActivity activity;
    public final UrlBuilder loader;

    public ActivityResultCallback(MyBookListActivity myBookListActivity, UrlBuilder urlBuilder) {
        this.activity = myBookListActivity;
        this.loader = urlBuilder;
    }

    @Override
    public final void onComplete(CompletionResult completionResult) {
        MyBookListActivity.dispatchBookResult(this.activity, this.loader, completionResult);
    }
}

package jp.galnorex.kreader.android.epub.books.mybook;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import app.license.BookSource;

/**
 * Hands each completion result to dispatchBookResult, along with the captured activity and the
 * BookSource that was current when this callback was created.
 */
public final class ActivityResultCallback implements OnCompleteListener {
    public final MyBookListActivity activity;
    public final BookSource loader;

    public ActivityResultCallback(MyBookListActivity myBookListActivity, BookSource urlBuilder) {
        this.activity = myBookListActivity;
        this.loader = urlBuilder;
    }

    @Override
    public final void onComplete(Task completionResult) {
        MyBookListActivity.dispatchBookResult(this.activity, this.loader, completionResult);
    }
}

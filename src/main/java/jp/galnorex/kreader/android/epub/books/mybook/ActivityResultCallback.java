package jp.galnorex.kreader.android.epub.books.mybook;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;

/**
 * Hands each completion result to dispatchBookResult, along with the captured activity and the
 * ReviewManager that was current when this callback was created.
 */
public final class ActivityResultCallback implements OnCompleteListener {
    public final MyBookListActivity activity;
    public final ReviewManager loader;

    public ActivityResultCallback(MyBookListActivity myBookListActivity, ReviewManager urlBuilder) {
        this.activity = myBookListActivity;
        this.loader = urlBuilder;
    }

    @Override
    public final void onComplete(Task completionResult) {
        MyBookListActivity.dispatchBookResult(this.activity, this.loader, completionResult);
    }
}

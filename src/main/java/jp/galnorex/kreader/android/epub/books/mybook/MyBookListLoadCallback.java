/*
 * Passes each completed Play services Task to the static MyBookListActivity.relayStaticResult,
 * whether it succeeded or failed, without looking at it here.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class MyBookListLoadCallback implements OnCompleteListener {
    public MyBookListLoadCallback() {
    }

    @Override
    public final void onComplete(Task result) {
        MyBookListActivity.relayStaticResult(result);
    }
}

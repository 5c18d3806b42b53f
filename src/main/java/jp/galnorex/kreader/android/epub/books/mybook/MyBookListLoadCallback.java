package jp.galnorex.kreader.android.epub.books.mybook;

import completion.CompletionListener;
import completion.CompletionResult;

/**
 * Holds no state; every result goes to the static relayStaticResult, whoever completes.
 */
public final class MyBookListLoadCallback implements CompletionListener {
    public MyBookListLoadCallback() {
    }

    @Override
    public final void onComplete(CompletionResult result) {
        MyBookListActivity.relayStaticResult(result);
    }
}

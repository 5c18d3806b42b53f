/*
 * Receives the outcome of the entry that ChoiceClickListener adds for a product. Results are
 * handled as in AuthCallback: all-NO_ENTRY results send the finish broadcast and close the
 * activity, and otherwise a LOGIN_FAILED opens login. On a state update the book is looked up
 * afresh by product uuid, because the tapped product had no store entry, and it opens if found.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import android.content.Intent;

import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;

import app.subscription.CourseStatusManager;

class PurchaseResultCallback implements CourseStatusManager.StatusListener {
    final ChoiceClickListener choice;

    PurchaseResultCallback(ChoiceClickListener choice) {
        this.choice = choice;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        CourseStatusManager manager = new CourseStatusManager();
        if (!manager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
            if (manager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                AppInitializer.startLoginActivity(this.choice.row.activity);
            }

        } else {
            Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
            intent.putExtra("currentUri", this.choice.row.activity.currentUri);
            intent.putExtra("goto_head", this.choice.row.activity.pageState.isBookMarkSaveChk());
            intent.putExtra("action", "finish");
            LocalBroadcastManager.getInstance(this.choice.row.activity).sendBroadcast(intent);
            this.choice.row.activity.finish();
        }
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        BookInfoSource book = this.choice.row.activity.bookStore.findBook(this.choice.row.product.getUuid());
        // Without a stored record nothing opens.
        if (book != null) {
            BookRowClickListener row = this.choice.row;
            row.activity.openBookOrPurchase(book, row.product.getUuid());
        }

    }
}

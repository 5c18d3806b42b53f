/*
 * Receives ReadingPositionLoader results and builds the finish-reading screen on
 * FinishReadingActivity. onStart shows the wait dialog, and onLoaded dismisses it as its final
 * step. In between, onLoaded stores the series info and both item lists on the activity and binds
 * each non-empty list to a FinishReadingAdapter. It hides the views of any list that is null or
 * empty. It then wires the toggle, footer and trial button listeners, and each listener keeps this
 * object to reach the activity.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;
import android.widget.Button;

import app.db.BookDatabase;
import app.epub.nav.ReadingPositionLoader;
import app.reader.glue.BaseActivity;
import app.reader.glue.FinishReadingAdapter;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class DataListener implements ReadingPositionLoader.LoadCallback {
    final FinishReadingActivity activity;

    DataListener(FinishReadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        this.activity.showWaitDialog();
    }

    @Override
    public void onLoaded(BaseActivity result, ProductInfo info, ProductInfo info2, List recentItems, List relatedItems, int position) {
        this.activity.seriesInfo = result;
        this.activity.primaryItems = recentItems;
        this.activity.secondaryItems = relatedItems;
        if (result != null) {
            // The reload link needs more than 100 volumes; exactly 100 is not enough. A null
            // result leaves footerEnabled unchanged.
            this.activity.footerEnabled = result.getVolumeCount() > 100;
        }

        // The book data goes to the presenter before any view work, whether or not result is null.
        this.activity.presenter.setBookData(this.activity.currentUri, null, info2);
        // Store info is requested only when there is a series and a network connection. Otherwise
        // the screen uses local data alone.
        if (result != null && NetworkUtils.isNetworkAvailable(this.activity)) {
            this.activity.loadStoreInfo(result, info, info2);
        }

        // These views are looked up on every load and kept as activity fields, even if the series
        // block is hidden below.
        this.activity.titleText = this.activity.findViewById(2131298036);
        this.activity.statusIcon = this.activity.findViewById(2131297389);
        this.activity.primaryList = this.activity.findViewById(2131297765);
        this.activity.footerText = this.activity.findViewById(2131298035);
        // recentItems fills the primary list. The list opens scrolled to position, and its
        // expanded state comes from the saved preference.
        if (recentItems != null && !recentItems.isEmpty()) {
            this.activity.primaryAdapter = new FinishReadingAdapter(this.activity, (BookDatabase)this.activity.bookshelfStore, recentItems, this.activity.viewerSettings, true);
            this.activity.primaryList.setAdapter(this.activity.primaryAdapter);
            this.activity.primaryList.scrollToPosition(position);
            this.activity.titleText.setVisibility(View.VISIBLE);
            this.activity.statusIcon.setVisibility(View.VISIBLE);
            this.activity.updateStatus(AppPreferences.isSeriesExpanded(this.activity));
        } else {
            // With no recent items, six views are hidden by ID, including the title, status icon,
            // list and footer found above.
            this.activity.findViewById(2131298119).setVisibility(View.GONE);
            this.activity.findViewById(2131298036).setVisibility(View.GONE);
            this.activity.findViewById(2131297389).setVisibility(View.GONE);
            this.activity.findViewById(2131297765).setVisibility(View.GONE);
            this.activity.findViewById(2131298035).setVisibility(View.GONE);
            this.activity.findViewById(2131297042).setVisibility(View.GONE);
        }

        this.activity.secondaryList = this.activity.findViewById(2131297766);
        // Same pattern for related items, except that the adapter's last flag is false instead of
        // true.
        if (relatedItems != null && !relatedItems.isEmpty()) {
            this.activity.secondaryAdapter = new FinishReadingAdapter(this.activity, (BookDatabase)this.activity.bookshelfStore, relatedItems, this.activity.viewerSettings, false);
            this.activity.secondaryList.setAdapter(this.activity.secondaryAdapter);
        } else {
            this.activity.findViewById(2131297695).setVisibility(View.GONE);
            this.activity.secondaryList.setVisibility(View.GONE);
        }

        // When enabled, the footer opens the reload confirmation through RetryClickListener;
        // otherwise it is hidden.
        if (this.activity.footerEnabled) {
            this.activity.footerText.setOnClickListener(new RetryClickListener(this));
        } else {
            this.activity.footerText.setVisibility(View.GONE);
        }

        // The toggle and trial listeners are attached even when their sections have been hidden.
        this.activity.findViewById(2131298119).setOnClickListener(new ToggleClickListener(this));
        Button trialButton = this.activity.findViewById(2131296922);
        trialButton.setOnClickListener(new TrialClickListener(this));

        // shown only without a second product entry and with related items
        if ((info == null || !info.isGlobal()) && info2 == null && relatedItems != null && !relatedItems.isEmpty()) {
            trialButton.setVisibility(View.VISIBLE);
        } else {
            trialButton.setVisibility(View.GONE);
        }

        // 8 is View.GONE. Empty relatedItems hides both the related list and the trial button, so
        // this view is hidden too.
        if (8 == this.activity.secondaryList.getVisibility() && 8 == trialButton.getVisibility()) {
            this.activity.findViewById(2131297694).setVisibility(View.GONE);
        }

        // Dismissing last keeps the wait dialog up while the whole screen is rebuilt.
        this.activity.dismissWaitDialog();
    }
}

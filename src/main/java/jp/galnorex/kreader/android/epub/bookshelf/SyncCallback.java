package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;

import android.os.Handler;
import android.os.Looper;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.support.PurchaseCheckClient;

/**
 * Posts results to the main looper, so the switch and progress are always touched on the UI
 * thread, whatever thread calls back.
 */
class SyncCallback implements PurchaseCheckClient.RegistrationCallback {
    final ApplicationPreferenceActivity activity;
    /**
     * The state requested when registration began; a success applies it.
     */
    final boolean enabled;
    final PurchaseCheckClient registrar;
    final Switch switchView;

    public SyncCallback(ApplicationPreferenceActivity activity, PurchaseCheckClient registrar, Switch switchView, boolean enabled) {
        this.activity = activity;
        this.registrar = registrar;
        this.switchView = switchView;
        this.enabled = enabled;
    }

    @Override
    public void onError(ApiResultCode result) {
        new Handler(Looper.getMainLooper()).post(new SyncErrorRunnable(this));
    }

    @Override
    public void onComplete() {
        new Handler(Looper.getMainLooper()).post(new SyncDoneRunnable(this));
    }
}

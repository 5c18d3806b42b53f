package jp.galnorex.kreader.android.epub.startup;

import android.content.Context;
import android.os.Handler;

import app.sync.ApiResultCode;
import app.sync.OsVersionRequest;
import app.version.VersionNumber;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

/**
 * The splash screen's start check: too little free storage first, then this app's version against
 * the minimum and the recommended version that the store's server gives for this OS. A server that
 * does not answer lets the start go on. The result goes to the callback on the given handler.
 */
public class VersionCheckTask extends AsyncTaskWrapper<Object, Void, VersionCheckTask.Result> {

    /**
     * Free bytes on the app's own storage below which the start stops.
     */
    static final long MINIMUM_FREE_BYTES = 10L * 1024 * 1024;

    public interface VersionCheckCallback {
        void onRecommendedUpdate();

        void onForceUpdate();

        void onSuccess();

        void onStorageLow();
    }

    enum Result {
        SUCCESS,
        RECOMMENDED_UPDATE,
        FORCE_UPDATE,
        STORAGE_LOW
    }

    private final Context context;
    private final VersionCheckCallback callback;
    private final Handler handler;

    public VersionCheckTask(Context context, VersionCheckCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    protected Result doInBackground(Object... params) {
        if (!SdCardUtil.hasSpaceOnStorage(MINIMUM_FREE_BYTES, FontStorageType.SYSTEM_STORAGE, context)) {
            return Result.STORAGE_LOW;
        }
        // The offline start (login state 99) does not ask the server.
        if (ApplicationStatus.loginState == 99) {
            return Result.SUCCESS;
        }
        OsVersionRequest request = new OsVersionRequest();
        try {
            if (request.fetch(context) != ApiResultCode.SUCCESS) {
                return Result.SUCCESS;
            }
        } catch (Exception e) {
            KReaderLog.error("version check failed: " + e);
            return Result.SUCCESS;
        }
        return compare(ThemeUtils.getVersionName(context), request.version, request.recommendedVersion);
    }

    static Result compare(String current, String minimum, String recommended) {
        VersionNumber now = new VersionNumber(current);
        if (!EpubTextUtils.isNullOrEmpty(minimum) && now.compareTo(new VersionNumber(minimum)) < 0) {
            return Result.FORCE_UPDATE;
        }
        if (!EpubTextUtils.isNullOrEmpty(recommended) && now.compareTo(new VersionNumber(recommended)) < 0) {
            return Result.RECOMMENDED_UPDATE;
        }
        return Result.SUCCESS;
    }

    @Override
    protected void onPostExecute(final Result result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case STORAGE_LOW:
                        callback.onStorageLow();
                        break;
                    case FORCE_UPDATE:
                        callback.onForceUpdate();
                        break;
                    case RECOMMENDED_UPDATE:
                        callback.onRecommendedUpdate();
                        break;
                    default:
                        callback.onSuccess();
                        break;
                }
            }
        });
    }
}

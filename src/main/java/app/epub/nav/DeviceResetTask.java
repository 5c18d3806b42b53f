package app.epub.nav;

import app.net.EpubException;

import app.sync.ApiClient;
import app.sync.ApiResultCode;
import app.sync.AuthenticatedApiRequest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets on the store whether a book of the finished-reading list is checked, off the main thread,
 * and reports the outcome on the main thread. The store answers E04001 when the check can't be
 * changed.
 */
public class DeviceResetTask {
    private final Context context;
    private final String uuid;
    private final boolean checked;
    private final ResetCallback callback;

    public DeviceResetTask(Activity activity, String uuid, boolean checked, ResetCallback callback) {
        this.context = activity.getApplicationContext();
        this.uuid = uuid;
        this.checked = checked;
        this.callback = callback;
    }

    /**
     * onStart runs at once; onSuccess or onError follows on the main looper.
     */
    public void execute() {
        callback.onStart();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResultCode result = new CheckRequest().send();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == ApiResultCode.SUCCESS) {
                            callback.onSuccess();
                        } else {
                            callback.onError(result);
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    class CheckRequest extends AuthenticatedApiRequest {

        /**
         * Posts isCheck for the book. An EpubException becomes UNEXPECTED_ERROR.
         */
        ApiResultCode send() {
            String urlPath = ApiClient.withBaseUrl(String.format("/epubapi/my/books/%s/check", uuid));
            Map<String, String> data = new HashMap<>();
            data.put("isCheck", String.valueOf(checked));
            try {
                return post2(urlPath, data, context);
            } catch (EpubException e) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }
    }

    /**
     * onSuccess and onError are called on the main thread.
     */
    public interface ResetCallback {
        void onStart();

        void onSuccess();

        void onError(ApiResultCode resultCode);
    }
}

package follow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.AuthenticatedApiRequest;
import app.sync.UrlBuilder;
import okhttp3.Response;

/**
 * The store's author-follow call: posts the follow state of each author to the update-author-follow
 * URL off the main thread and reports on the main thread. onError gets the HTTP status (400 for a
 * bad request), or -1 when no answer came.
 */
public class AuthorFollowApi {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void updateFollowStatus(Context context, final List<FollowEntry> entries, final Callback callback) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final FollowRequest request = new FollowRequest();
                ApiResultCode result;
                try {
                    Map<String, String> data = new HashMap<>();
                    data.put("follows", toJson(entries).toString());
                    result = request.post2(UrlBuilder.getUpdateAuthorFollowUrl(appContext), data, appContext);
                } catch (EpubException | JSONException e) {
                    result = ApiResultCode.UNEXPECTED_ERROR;
                }
                final boolean success = result == ApiResultCode.SUCCESS;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onError(request.statusCode);
                        }
                    }
                });
            }
        });
    }

    static JSONArray toJson(List<FollowEntry> entries) throws JSONException {
        JSONArray array = new JSONArray();
        for (FollowEntry entry : entries) {
            array.put(new JSONObject().put("authorId", entry.authorId).put("isFollow", entry.follow));
        }
        return array;
    }

    static class FollowRequest extends AuthenticatedApiRequest {
        int statusCode = -1;

        // Any 2xx answer is success; the body is not read.
        @Override
        protected ApiResultCode processResponse(Response response, Object... params) {
            statusCode = response.code();
            return response.isSuccessful() ? ApiResultCode.SUCCESS : ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * One author and whether the user follows it.
     */
    public static class FollowEntry {
        final int authorId;
        final boolean follow;

        public FollowEntry(int authorId, boolean follow) {
            this.authorId = authorId;
            this.follow = follow;
        }
    }

    /**
     * Both are called on the main thread.
     */
    public interface Callback {
        void onError(int code);

        void onSuccess();
    }
}

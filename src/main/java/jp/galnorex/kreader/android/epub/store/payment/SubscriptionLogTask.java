/*
 * Sends a subscription log for a product to the API as a GET and expects nothing back. The
 * constructor turns the given map into a JSON string, and doInBackground calls sendLog. There is
 * no callback or result: sendRequest returns null, and LogRequest.processResponse reports SUCCESS
 * for any response.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sync.ApiResultCode;

import app.net.EpubException;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

import org.json.JSONObject;

import okhttp3.Response;

public class SubscriptionLogTask extends AsyncTaskWrapper<Void, Void, Void>
{
    private LogRequest request;

    SubscriptionLogTask(Activity activity, String productId, Map log)
    {
        // The map becomes JSON text here. An empty map yields "{}", which is not empty, so it is
        // still sent.
        final JSONObject json = new JSONObject(log);
        final WeakReference<Activity> wr = new WeakReference<Activity>(activity);
        this.request = new LogRequest(wr.get(), productId, json.toString());
    }

    @Nullable
    protected Void sendRequest(@Nullable Void... params)
    {
        this.request.sendLog();
        return null;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return sendRequest(params);
    }

    class LogRequest extends AuthenticatedApiRequest
    {
        private Context context;
        private String productId;
        private String log;

        LogRequest(Context context, String productId, String log)
        {
            super();
            this.context = context;
            this.productId = productId;
            this.log = log;
        }

        private void sendLog()
        {
            // Both guards stop without a report: a null or empty product id or log sends nothing.
            if (EpubTextUtils.isNullOrEmpty(productId))
            {
                return;
            }
            if (EpubTextUtils.isNullOrEmpty(log))
            {
                return;
            }
            // The path ends with a slash after the product id, and the JSON text travels as the
            // "log" parameter of the GET.
            String url = ApiClient.withBaseUrl(String.format("/subscription/log/gpp/%s/", productId));

            Map<String, String> params = new HashMap<String, String>();
            params.put("log", log);

            try
            {
                // The returned code is ignored and an EpubException is swallowed, so a failed send
                // leaves no trace in this task.
                this.get(url, params, this.context);
            }
            catch (EpubException e)
            {
                return;
            }
        }

        @Override
        protected int getTimeout()
        {
            return 6000;
        }

        @NonNull
        @Override
        public String buildUrl(@NonNull String baseUrl, @NonNull String path, @NonNull Context context)
        {
            // A path made absolute by a run's store address (AppStrings.baseUrl, README) keeps its host, as UrlBuilder.buildApiUrl does.
            String domain = baseUrl.startsWith("http") ? "" : context.getString(2131756213) + "/api";
            final String apiUrl = domain + baseUrl + path;
            return apiUrl;
        }

        /**
         * Every HTTP response is treated as SUCCESS whatever its status, and the body is not read.
         */
        @Override
        protected ApiResultCode processResponse(@NonNull Response response, @Nullable Object... args)
        {
            return ApiResultCode.SUCCESS;
        }
    }
}

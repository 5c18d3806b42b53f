/*
 * Registers a subscription purchase by posting its receipt and signature to the subscription entry
 * endpoint. The resulting ApiResultCode goes to EntryCallback. doInBackground runs requestEntry,
 * and onPostExecute forwards the code unchanged through handleResult. The request overrides only
 * the timeout and URL building, so AuthenticatedApiRequest handles the response.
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

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

public class SubscriptionEntryTask extends AsyncTaskWrapper<Void, Void, ApiResultCode>
{
    public interface EntryCallback
    {
        /**
         * Receives every outcome, success or failure, since there is no separate success path.
         */
        public void onResult(@Nullable ApiResultCode status);
    }

    private SubscriptionEntryRequest request;
    private EntryCallback listener;

    SubscriptionEntryTask(Activity activity, String receipt, String signature, EntryCallback listener)
    {
        final WeakReference<Activity> wr = new WeakReference<Activity>(activity);
        this.request = new SubscriptionEntryRequest(wr.get(), receipt, signature);
        this.listener = listener;
    }

    @NonNull
    protected ApiResultCode sendRequest(@Nullable Void... params)
    {
        return request.requestEntry();
    }

    protected void handleResult(@NonNull ApiResultCode result)
    {
        super.onPostExecute(result);
        // The code is not branched on: SUCCESS and errors alike reach onResult.
        listener.onResult(result);
    }

    @Override
    protected ApiResultCode doInBackground(Void... params)
    {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(ApiResultCode result)
    {
        handleResult(result);
    }

    class SubscriptionEntryRequest extends AuthenticatedApiRequest
    {
        private Context context;
        private String receipt;
        private String signature;

        SubscriptionEntryRequest(Context context, String receipt, String signature)
        {
            super();
            this.context = context;
            this.receipt = receipt;
            this.signature = signature;
        }

        @NonNull
        private ApiResultCode requestEntry()
        {
            String url = ApiClient.withBaseUrl("/subscription/gpp/entry");

            Map<String, String> params = new HashMap<String, String>();
            params.put("receipt", receipt);
            params.put("signature", signature);

            try
            {
                // An EpubException from post2 is turned into UNEXPECTED_ERROR, so the callback
                // still receives a code.
                return this.post2(url, params, this.context);
            }
            catch (EpubException e)
            {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        @Override
        protected int getTimeout()
        {
            return 6000;
        }

        /**
         * Prefixes the string resource plus "/api" only when baseUrl does not start with "http".
         * baseUrl and path then follow with no separator added.
         */
        @NonNull
        @Override
        public String buildUrl(@NonNull String baseUrl, @NonNull String path, @NonNull Context context)
        {
            // A path made absolute by a run's store address (AppStrings.baseUrl, README) keeps its host, as UrlBuilder.buildApiUrl does.
            String domain = baseUrl.startsWith("http") ? "" : context.getString(2131756213) + "/api";
            final String apiUrl = domain + baseUrl + path;
            return apiUrl;
        }
    }
}

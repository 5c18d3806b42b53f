/*
 * Calls the subscription check endpoint for a product and returns a subscriptionId through
 * CheckCallback. requestCheck issues a GET whose address comes from the overriding buildUrl.
 * processResponse maps several HTTP status codes straight to ApiResultCode values, and parseStream
 * reads the bodies handed on to the base class. Failures reach the callback as the raw
 * ApiResultCode rather than a PurchaseResult.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sync.ApiResultCode;

import app.net.EpubException;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

public class SubscriptionCheckTask extends AsyncTaskWrapper<Void, Void, ApiResultCode>
{
    public interface CheckCallback
    {
        public void onSuccess(@NonNull String subscriptionId);
        /**
         * Gets the same ApiResultCode that handleResult received, unchanged.
         */
        public void onError(@NonNull ApiResultCode status);
    }

    private SubscriptionCheckRequest request;
    private CheckCallback listener;

    SubscriptionCheckTask(Activity activity, String productId, CheckCallback listener)
    {
        final WeakReference<Activity> wr = new WeakReference<Activity>(activity);
        this.request = new SubscriptionCheckRequest(wr.get(), productId);
        this.listener = listener;
    }

    @NonNull
    protected ApiResultCode sendRequest(@Nullable Void... params)
    {
        return request.requestCheck();
    }

    protected void handleResult(@NonNull ApiResultCode result)
    {
        super.onPostExecute(result);

        if (ApiResultCode.SUCCESS != result)
        {
            listener.onError(result);
        }
        else
        {
            // Called only on SUCCESS; subscriptionId is assigned only in the success branch of
            // parseStream.
            listener.onSuccess(request.getSubscriptionId());
        }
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

    class SubscriptionCheckRequest extends AuthenticatedApiRequest
    {
        private Context context;
        private String productId;

        SubscriptionCheckRequest(Context context, String productId)
        {
            super();
            this.context = context;
            this.productId = productId;
        }

        @NonNull
        private ApiResultCode requestCheck()
        {
            // No parameters are sent; the product id travels only in the path.
            String url = ApiClient.withBaseUrl(String.format("/subscription/gpp/%s/check/v2", productId));
            try
            {
                return this.get(url, null, this.context);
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
         * Joins domain, baseUrl and path without adding separators. For a baseUrl not starting
         * with "http", the domain is the string resource plus "/api", so baseUrl and path must
         * supply their own slashes.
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

        @Override
        protected ApiResultCode processResponse(@NonNull Response response, @Nullable Object... args) throws EpubException
        {
            // 200 and 403 defer to the base class. 404 gives PRODUCT_NOT_FOUND, 408 gives
            // SERVER_MAINTENANCE and 409 gives ALREADY_REGISTERED. Any other code, such as 500,
            // gives UNEXPECTED_ERROR without touching the body.
            int statusCode = this.getResponseCode(response, this.context);
            if (statusCode == 200)
            {
                return super.processResponse(response, args);
            }
            else if (statusCode == 403)
            {
                return super.processResponse(response, args);
            }
            else if (statusCode == 404)
            {
                return ApiResultCode.PRODUCT_NOT_FOUND;
            }
            else if (statusCode == 408)
            {
                // timeout
                return ApiResultCode.SERVER_MAINTENANCE;
            }
            else if (statusCode == 409)
            {
                return ApiResultCode.ALREADY_REGISTERED;
            }
            else
            {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        private String subscriptionId;

        @Override
        @NonNull
        public ApiResultCode parseStream(@Nullable InputStream input, @Nullable Object... args) throws EpubException
        {
            JSONObject json = JsonUtils.readJsonObject(input);
            // The generic result code is checked first. A body whose result is not SUCCESS returns
            // that code as is, and subscriptionId stays unset.
            ApiResultCode result = ApiClient.parseResultCode(json);
            if (result != ApiResultCode.SUCCESS)
            {
                return result;
            }
            try
            {
                // A successful result without a subscriptionId becomes RESPONSE_PARSE_ERROR, which
                // reaches onError.
                if (!json.has("subscriptionId"))
                {
                    return ApiResultCode.RESPONSE_PARSE_ERROR;
                }
                subscriptionId = json.getString("subscriptionId");
                return ApiResultCode.SUCCESS;
            }
            catch (JSONException e)
            {
                if (KReaderLog.enabled)
                {
                    KReaderLog.debug("JSON parse error.", e);
                }
                // The JSON error is rethrown as EpubException; if it escapes get, requestCheck
                // turns it into UNEXPECTED_ERROR.
                throw new EpubException(e);
            }
        }

        @NonNull
        String getSubscriptionId()
        {
            return subscriptionId;
        }
    }
}

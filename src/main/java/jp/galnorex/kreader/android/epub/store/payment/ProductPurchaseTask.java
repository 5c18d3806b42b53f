/*
 * Asks the store API to buy a coin product by id and returns a settlement uuid through
 * PurchaseCallback. doInBackground runs requestPurchase, and handleResult calls onSuccess with
 * settleUuid on SUCCESS or onFailure with the stored PurchaseResult otherwise.
 * ProductPurchaseRequest fills status and settleUuid from two places. processResponse sets status
 * for some HTTP status codes, and parseStream reads the JSON body.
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
import java.util.HashMap;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

import util001.framework.init.CA;

public class ProductPurchaseTask extends AsyncTaskWrapper<Void, Void, ApiResultCode>
{
    public interface PurchaseCallback
    {
        public void onSuccess(String settleUuid);
        public void onFailure(PurchaseResult result);
    }

    private ProductPurchaseRequest request;
    private PurchaseCallback listener;

    ProductPurchaseTask(Activity activity, String productId, PurchaseCallback listener)
    {
        final WeakReference<Activity> wr = new WeakReference<Activity>(activity);
        this.request = new ProductPurchaseRequest(wr.get(), productId);
        this.listener = listener;
    }

    @NonNull
    protected ApiResultCode sendRequest(@Nullable Void... params)
    {
        return request.requestPurchase();
    }

    /**
     * On failure the PurchaseResult can be null, because getStatus has no fallback. For example,
     * an EpubException from post2 leaves status unset.
     */
    protected void handleResult(@NonNull ApiResultCode result)
    {
        super.onPostExecute(result);

        if (ApiResultCode.SUCCESS != result)
        {
            listener.onFailure(request.getStatus());
        }
        else
        {
            listener.onSuccess(request.getSettleUuid());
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

    class ProductPurchaseRequest extends AuthenticatedApiRequest
    {
        private Context context;
        private String productId;

        ProductPurchaseRequest(Context context, String productId)
        {
            super();
            this.context = context;
            this.productId = productId;
        }

        @NonNull
        private ApiResultCode requestPurchase()
        {
            // The product id goes into both the path and the form fields.
            String url = ApiClient.withBaseUrl(String.format("/epubapi/products/gpp/coin/%s/purchase", productId));

            Map<String, String> params = new HashMap<String, String>();
            params.put("productId", productId);
            params.put("force", CA.SB);

            try
            {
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

        @Override
        protected ApiResultCode processResponse(@NonNull Response response, @Nullable Object... args) throws EpubException
        {
            // 200, 400 and 503 are left to the base class. 404 and 408 are answered here: both
            // record E17001, with 404 returning PRODUCT_NOT_FOUND and 408 returning
            // SERVER_MAINTENANCE.
            int statusCode = this.getResponseCode(response, this.context);
            if (statusCode == 200)
            {
                return super.processResponse(response, args);
            }
            else if (statusCode == 400)
            {
                return super.processResponse(response, args);
            }
            else if (statusCode == 404)
            {
                status = PurchaseResult.E17001;
                return ApiResultCode.PRODUCT_NOT_FOUND;
            }
            else if (statusCode == 408)
            {
                // timeout
                status = PurchaseResult.E17001;
                return ApiResultCode.SERVER_MAINTENANCE;
            }
            else if (statusCode == 503)
            {
                return super.processResponse(response, args);
            }
            else
            {
                // Any other code still goes through the base handling, but its result is discarded
                // and status is set afterwards. A 500 therefore ends as onFailure(UNEXPECTED),
                // even if parseStream had stored another status.
                super.processResponse(response, args);
                status = PurchaseResult.UNEXPECTED;
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        /**
         * Both fields stay null until processResponse or parseStream assigns them; settleUuid is
         * written only by parseStream.
         */
        private PurchaseResult status;
        private String settleUuid;

        @Override
        @NonNull
        public ApiResultCode parseStream(@Nullable InputStream input, @Nullable Object... args) throws EpubException
        {
            JSONObject json = JsonUtils.readJsonObject(input);
            KReaderLog.warn(json.toString());
            try
            {
                // A settleUuid key wins over everything else, so a body holding both settleUuid
                // and code counts as a success.
                if (json.has("settleUuid"))
                {
                    settleUuid = json.getString("settleUuid");
                    return ApiResultCode.SUCCESS;
                }
                else if (!json.has("code"))
                {
                    this.status = PurchaseResult.UNEXPECTED;
                    return ApiResultCode.RESPONSE_PARSE_ERROR;
                }
                // The fromCode result is stored as it is, so an unknown code leaves status null
                // and onFailure receives null.
                status = PurchaseResult.fromCode(json.getString("code"));
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            catch (JSONException e)
            {
                if (KReaderLog.enabled)
                {
                    KReaderLog.debug("JSON parse error.", e);
                }
                status = PurchaseResult.UNEXPECTED;
                throw new EpubException(e);
            }
        }

        /**
         * Returns null when no branch set the status.
         */
        PurchaseResult getStatus()
        {
            return status;
        }

        String getSettleUuid()
        {
            return settleUuid;
        }
    }
}

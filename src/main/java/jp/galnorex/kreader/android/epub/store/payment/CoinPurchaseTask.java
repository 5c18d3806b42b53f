/*
 * Sends a coin purchase transaction to the store API and reports the outcome through
 * VerifyCallback. The transaction carries the uuid, receipt, signature and a retry count.
 * onPreExecute marks the request OFFLINE when no network is found, doInBackground runs
 * requestTransaction, and onPostExecute hands the ApiResultCode to handleResult. The inner
 * PurchaseTransactionRequest keeps a PurchaseResult status that parseStream sets from the
 * response's "code" field. handleResult reads that status through getStatus only on failure, so
 * the success path never needs it.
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
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

public class CoinPurchaseTask extends AsyncTaskWrapper<Void, Void, ApiResultCode>
{
    /**
     * Receives the outcome: onSuccess carries nothing, while onFailure carries the request's
     * PurchaseResult, which getStatus replaces with EX_UNEXPECTED when it is null.
     */
    public interface VerifyCallback
    {
        public void onSuccess();
        public void onFailure(PurchaseResult result);
    }

    /**
     * Used only for the network check in onPreExecute; the request holds its own Context.
     */
    private Activity activity;
    private PurchaseTransactionRequest request;
    private VerifyCallback listener;

    CoinPurchaseTask(Activity activity, String uuid, String receipt, String signature, int retry, VerifyCallback listener)
    {
        final WeakReference<Activity> wr = new WeakReference<Activity>(activity);
        this.activity = activity;
        this.request = new PurchaseTransactionRequest(wr.get(), uuid, receipt, signature, retry);
        this.listener = listener;
    }

    @NonNull
    protected ApiResultCode sendRequest(@Nullable Void... params)
    {
        return request.requestTransaction();
    }

    /**
     * Routes SUCCESS to onSuccess and every other code to onFailure with the request's status. For
     * example, a body without "code" gives RESPONSE_PARSE_ERROR and arrives as
     * onFailure(UNEXPECTED).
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
            listener.onSuccess();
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

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Records OFFLINE on the request before the background call. parseStream overwrites status
        // whenever it runs, so OFFLINE reaches onFailure only when no response body is parsed.
        boolean isOnline = NetworkUtils.isNetworkAvailable(activity);
        if (!isOnline)
        {
            request.status = PurchaseResult.OFFLINE;
            return;
        }
    }

    class PurchaseTransactionRequest extends AuthenticatedApiRequest
    {

        private Context context;
        private String uuid;
        private String receipt;
        private String signature;
        private int retry;

        PurchaseTransactionRequest(Context context, String uuid, String receipt, String signature, int retry)
        {
            super();
            this.context = context;
            this.uuid = uuid;
            this.receipt = receipt;
            this.signature = signature;
            // The server receives one more than the caller's count: retry 0 is sent as "1" and
            // retry 2 as "3".
            this.retry = retry + 1;
        }

        @NonNull
        private ApiResultCode requestTransaction()
        {
            String url = ApiClient.withBaseUrl(String.format("/epubapi/products/gpp/coin/purchase/transaction"));

            Map<String, String> params = new HashMap<String, String>();
            params.put("uuid", uuid);
            params.put("receipt", receipt);
            params.put("signature", signature);
            params.put("retry", String.valueOf(retry));

            try
            {
                // post2 yields the ApiResultCode. An EpubException escaping it becomes
                // UNEXPECTED_ERROR, and status keeps whatever value it last had (OFFLINE,
                // UNEXPECTED or null).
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
            return super.processResponse(response, args);
        }

        /**
         * Null until onPreExecute or parseStream assigns it; getStatus turns a remaining null into
         * EX_UNEXPECTED.
         */
        private PurchaseResult status;

        @Override
        @NonNull
        public ApiResultCode parseStream(@Nullable InputStream input, @Nullable Object... args) throws EpubException
        {
            // Maps the JSON body in three ways: a missing "code" gives RESPONSE_PARSE_ERROR with
            // UNEXPECTED, a code mapping to SUCCESS gives SUCCESS, and anything else gives
            // UNEXPECTED_ERROR.
            JSONObject json = JsonUtils.readJsonObject(input);
            KReaderLog.warn(json.toString());
            try
            {
                if (!json.has("code"))
                {
                    status = PurchaseResult.UNEXPECTED;
                    return ApiResultCode.RESPONSE_PARSE_ERROR;
                }
                String code = json.getString("code");
                status = PurchaseResult.fromCode(code);
                // fromCode returns null for a code it does not know. Both that case and any known
                // non-SUCCESS code give UNEXPECTED_ERROR, but only the unknown code has its status
                // replaced by UNEXPECTED.
                if (status == null)
                {
                    status = PurchaseResult.UNEXPECTED;
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
                else if(status == PurchaseResult.SUCCESS)
                {
                    return ApiResultCode.SUCCESS;
                }
                else
                {
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
            }
            catch (JSONException e)
            {
                // The JSON error is logged only when logging is enabled. status is set to
                // UNEXPECTED before the rethrow, so a later getStatus reports it.
                if (KReaderLog.enabled)
                {
                    KReaderLog.debug("JSON parse error.", e);
                }
                status = PurchaseResult.UNEXPECTED;
                throw new EpubException(e);
            }
        }

        /**
         * Fills a missing status with EX_UNEXPECTED and keeps it, so repeated calls return the
         * same value.
         */
        PurchaseResult getStatus()
        {
            if (status != null)
            {
                return status;
            }
            else
            {
                status = PurchaseResult.EX_UNEXPECTED;
                return status;
            }
        }
    }
}

/*
 * Starts a coin purchase of one store product through the authenticated API and reports the
 * outcome to a PurchaseListener. startPurchase runs CoinRequest.fetchProductCoin on a background
 * thread, which posts to the product's simple_purchase coin endpoint. The reply is judged first by
 * HTTP status in processResponse and then by JSON keys in parseStream. Both methods can leave a
 * failure reason in errorDetail, which the error callback reads after the request returns.
 * Listener callbacks are posted to the main looper, so they run on the UI thread.
 */
package app.epub.nav;

import app.net.EpubException;

import app.sync.ApiClient;
import app.sync.ApiResultCode;
import app.sync.AuthenticatedApiRequest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

public class CoinPurchaser {
    /**
     * The one request object for this purchaser; its errorDetail is read by the error callback
     * after fetchProductCoin returns.
     */
    private CoinRequest request;
    private PurchaseListener listener;

    /**
     * The context is taken out of the weak reference at once and kept by the CoinRequest, which
     * needs it for the post and for reading the status code.
     */
    public CoinPurchaser(Activity context, String storeProductId, PurchaseListener listener) {
        Reference ref = new WeakReference<>(context);
        this.request = new CoinRequest((Context) ref.get(), storeProductId);
        this.listener = listener;
    }

    /**
     * Each call creates its own single-thread executor, so repeated calls can run requests at the
     * same time against the same CoinRequest.
     */
    public void startPurchase() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ApiResultCode expected = ApiResultCode.SUCCESS;
                // Blocks on the network call, which is why it runs on the executor thread and not
                // on the main thread.
                ApiResultCode actual = CoinPurchaser.this.request.fetchProductCoin();
                // Every result other than SUCCESS, including RESPONSE_PARSE_ERROR and
                // UNEXPECTED_ERROR, is reported through onError.
                if (expected != actual) {
                    while (true) {
                        if (249 + 299 == 249) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Can be null when an EpubException ended the request before any
                            // branch assigned errorDetail.
                            CoinPurchaser.this.listener.onError(CoinPurchaser.this.request.getErrorDetail());
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            CoinPurchaser.this.listener.onSuccess();
                        }
                    });
                }
            }
        });
        // shutdown lets the task already submitted finish and then ends the executor's thread.
        executor.shutdown();
    }

    class CoinRequest extends AuthenticatedApiRequest {
        private Context context;
        private String productId;
        private String errorDetail;

        CoinRequest(Context context, String productId) {
            this.context = context;
            this.productId = productId;
        }

        private ApiResultCode fetchProductCoin() {
            // For productId "ABC" the path is "/epubapi/simple_purchase/products/ABC/coin",
            // prefixed by ApiClient's base URL.
            String urlPath = ApiClient.withBaseUrl(String.format("/epubapi/simple_purchase/products/%s/coin", productId));
            Map<String, String> data = new HashMap<>();
            data.put("storeType", "01");
            try {
                return post2(urlPath, data, context);
            } catch (EpubException e) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        @Override
        protected int getTimeout() {
            return 6000;
        }

        @Override
        protected ApiResultCode processResponse(Response res, Object... tags) throws EpubException {
            int statusCode = getResponseCode(res, context);
            // Statuses 200, 400 and 404 all go to the base class handling, so error bodies with
            // those codes are still processed there.
            if (statusCode == 200) {
                while (true) {
                    if (164 + 420 == 164) {
                        continue;
                    } else {
                        break;
                    }
                }
                return super.processResponse(res, tags);
            }
            if (statusCode == 400) {
                while (true) {
                    if (276 + 299 == 276) {
                        continue;
                    } else {
                        break;
                    }
                }
                return super.processResponse(res, tags);
            }
            if (statusCode == 404) {
                while (true) {
                    if (296 + 446 == 296) {
                        continue;
                    } else {
                        break;
                    }
                }
                return super.processResponse(res, tags);
            }
            // Any other status becomes the error detail as text; a 500 reply gives "500" and
            // UNEXPECTED_ERROR.
            this.errorDetail = String.valueOf(getResponseCode(res, this.context));
            return ApiResultCode.UNEXPECTED_ERROR;
        }

        @Override
        public ApiResultCode parseStream(InputStream is, Object... args) throws EpubException {
            JSONObject jsonObj = JsonUtils.readJsonObject(is);
            // The whole reply object is logged at warn level before it is checked.
            KReaderLog.warn(jsonObj.toString());
            try {
                // settleUuid is checked first, so a reply carrying both settleUuid and code counts
                // as success.
                boolean hasSettleUuid = jsonObj.has("settleUuid");
                if (hasSettleUuid) {
                    while (true) {
                        if (179 + 348 == 179) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    return ApiResultCode.SUCCESS;
                }
                boolean hasCode = jsonObj.has("code");
                if (hasCode) {
                    while (true) {
                        if (262 + 402 == 262) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    this.errorDetail = jsonObj.getString("code");
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
                // getString throws JSONException if "ParseError" is absent too, and the catch
                // below turns that into an EpubException.
                this.errorDetail = jsonObj.getString("ParseError");
                return ApiResultCode.RESPONSE_PARSE_ERROR;
            } catch (JSONException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("JSON parse error.", e);
                }
                throw new EpubException(e);
            }
        }

        String getErrorDetail() {
            return this.errorDetail;
        }
    }

    /**
     * onError receives errorDetail: a status code, the server's "code" value, the "ParseError"
     * value, or null.
     */
    public interface PurchaseListener {
        void onError(String str);

        void onSuccess();
    }

}

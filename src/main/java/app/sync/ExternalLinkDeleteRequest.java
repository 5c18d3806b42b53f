/*
 * Removes a set of products from the server's external link list by posting a form that carries
 * each product ID plus a method-override field. A null or empty ID array returns SUCCESS without
 * sending anything.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;

import app.net.EpubException;
import okhttp3.FormBody;

class ExternalLinkDeleteRequest extends AuthenticatedApiRequest {

    private Context context;
    private String path = ApiClient.withBaseUrl("/epubapi/my/external_link/products");
    private String[] productIds;

    ExternalLinkDeleteRequest(String[] productIds, Context context) {
        this.context = context;
        this.productIds = productIds;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    public ApiResultCode parseStream(InputStream data, Object... params) throws EpubException {
        return super.parseStream(data, params);
    }

    ApiResultCode deleteProducts() {
        if (productIds == null || productIds.length == 0) {
            return ApiResultCode.SUCCESS;
        }

        // Each ID is added under the same field name, so three IDs give three repeated
        // externalLinkProductId entries; _method=DELETE asks the server to treat the POST as a
        // delete.
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (int i = 0, n = productIds.length; i < n; i++) {
            formBuilder.add("externalLinkProductId", productIds[i]);
        }
        formBuilder.add("_method", "DELETE");
        FormBody body = formBuilder.build();

        try {
            // A failed post arrives as EpubException and is returned as NETWORK_ERROR instead of
            // being thrown.
            return postBody(path, body, context);
        } catch (EpubException e) {
            // 通信エラー
            return ApiResultCode.NETWORK_ERROR;
        }

    }
}

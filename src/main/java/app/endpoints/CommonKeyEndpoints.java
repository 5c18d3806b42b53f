/*
 * Builds the URL format for a book's common key from two flags. For example, true and false give
 * baseUrl + "/v2/book/%s/commonkey".
 */
package app.endpoints;

import android.content.Context;

public class CommonKeyEndpoints extends StoreEndpoints {

    public CommonKeyEndpoints(Context context) {
        super(context);
    }

    /**
     * The book's uuid fills the one placeholder.
     */
    public String getUrlFormat(boolean apiVersion, boolean resource) {
        return baseUrl + (apiVersion ? "/v2" : "/v1") + (resource ? "/resource" : "/book") + "/%s/commonkey";
    }
}

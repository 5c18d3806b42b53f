/*
 * Gives the OAuth token URL under the app's base_url setting.
 */
package app.endpoints;

import android.content.Context;

public class TokenEndpoints extends StoreEndpoints {

    public TokenEndpoints(Context context) {
        super(context);
    }

    public String getTokenUrl() {
        return baseUrl + "/oauth/token";
    }
}

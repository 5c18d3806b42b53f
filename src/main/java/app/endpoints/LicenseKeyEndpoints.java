package app.endpoints;

import android.content.Context;

public class LicenseKeyEndpoints extends StoreEndpoints {

    public LicenseKeyEndpoints(Context context) {
        super(context);
    }

    /**
     * A free book's key has a URL of its own.
     */
    public String getKeyUrl(boolean free) {
        return baseUrl + (free ? "/license/free/key" : "/license/key");
    }
}

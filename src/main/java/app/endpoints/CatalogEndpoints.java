package app.endpoints;

import android.content.Context;

public class CatalogEndpoints extends StoreEndpoints {

    public CatalogEndpoints(Context context) {
        super(context);
    }

    /**
     * The file's name in the catalog fills the one placeholder.
     */
    public String getUrlFormat() {
        return baseUrl + "/catalog/%s";
    }
}

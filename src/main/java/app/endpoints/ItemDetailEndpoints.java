package app.endpoints;

import android.content.Context;

public class ItemDetailEndpoints extends StoreEndpoints {

    public ItemDetailEndpoints(Context context) {
        super(context);
    }

    /**
     * The path template fills the one placeholder.
     */
    public String getUrlFormat(boolean secure) {
        return secure(secure) + "/item/%s";
    }
}

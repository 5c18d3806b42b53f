package app.endpoints;

import android.content.Context;

public class VolumeEndpoints extends StoreEndpoints {

    public VolumeEndpoints(Context context) {
        super(context);
    }

    /**
     * The path template fills the one placeholder.
     */
    public String getUrlFormat(boolean secure) {
        return secure(secure) + "/volume/%s";
    }
}

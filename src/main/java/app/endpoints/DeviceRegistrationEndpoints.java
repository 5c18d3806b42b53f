package app.endpoints;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class DeviceRegistrationEndpoints extends StoreEndpoints {

    public DeviceRegistrationEndpoints(Context context) {
        super(context);
    }

    public String getUrl(boolean secure) {
        return secure(secure) + "/device/register";
    }

    /**
     * The registration sends only the uuid and the access token.
     */
    public Map<String, Object> getExtraParams() {
        return Collections.emptyMap();
    }
}

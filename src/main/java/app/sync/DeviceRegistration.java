/*
 * Sends the param, mcv and pmk2 values to the terminals endpoint as an authenticated POST and maps
 * the HTTP status to an ApiResultCode. registerDevice is the only entry point and always uses the
 * one shared instance.
 */
package app.sync;

import android.content.Context;

import okhttp3.Response;
import app.net.EpubException;

import java.util.HashMap;
import java.util.Map;

public class DeviceRegistration extends AuthenticatedApiRequest {
    private static DeviceRegistration instance;
    private static String endpointUrl;

    static {
        instance = new DeviceRegistration();
        endpointUrl = ApiClient.withBaseUrl("/app_terminals");
    }

    public static ApiResultCode registerDevice(String param, String mcv,
                                                String pmk2, Context context)
            throws EpubException {
        Map<String, String> params = new HashMap<>();
        // The request goes out as a POST but carries _method=PUT, the common form-field override
        // asking for PUT handling.
        params.put("_method", "PUT");
        params.put("param", param);
        params.put("mcv", mcv);
        params.put("pmk2", pmk2);

        return instance.post2(endpointUrl, params, context);
    }

    @Override
    protected int getTimeout() {
        // Much longer than the 3000 that the book updates request uses.
        return 70000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... args)
            throws EpubException {
        int statusCode = response.code();

        // Only a 400 has its body parsed; 401, 403 and 409 map to fixed codes, a 2xx returns
        // SUCCESS and every other status UNEXPECTED_ERROR.
        if (statusCode == 400) {
            // The 400 body is read by the inherited parseStream with the same args, and the code
            // it returns becomes the result.
            return parseStream(response.body().byteStream(), args);
        }
        if (statusCode == 401) {
            return ApiResultCode.LOGIN_FAILED;
        }
        if (statusCode == 403) {
            return ApiResultCode.E02001_TOO_MANY_DEVICES;

        } else if (statusCode == 409) {
            return ApiResultCode.ALREADY_REGISTERED;

        } else if (response.isSuccessful()) {
            return ApiResultCode.SUCCESS;
        } else {
            return ApiResultCode.UNEXPECTED_ERROR;
        }

    }
}

/*
 * Registers a device by posting its uuid and access token, plus any extra parameters from the
 * endpoints object, then reads the whole reply body as JSON. Unlike the stream-returning clients,
 * this one consumes and closes the body itself. A body that cannot be read or parsed yields a null
 * JSON object with the status code still set. Only a failure to build or execute the request
 * raises HttpStatusException.
 */
package app.galnorex.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.endpoints.DeviceRegistrationEndpoints;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

public class DeviceRegistrationClient implements DeviceRegistrationService {

    private final HttpClient httpClient;
    private final DeviceRegistrationEndpoints endpoints;

    public DeviceRegistrationClient(HttpClient httpClient, DeviceRegistrationEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public DeviceRegistrationService.Response fetch(DeviceRegistrationService.Request request) throws HttpStatusException {
        // The secure flag chooses between the endpoints' URLs. Nothing is formatted into it.
        String url = endpoints.getUrl(request.isSecure());

        // No headers are sent. The uuid and token travel only as parameters.
        Map<String, String> headers = Collections.emptyMap();
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", request.getUuid());
        params.put("accessToken", request.getAccessToken());
        // Added last, so an extra parameter named uuid or accessToken replaces the request's
        // value.
        params.putAll(endpoints.getExtraParams());

        try {
            HttpRequest httpRequest = new HttpRequest(url, "POST", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos;
            // A missing or unreadable body yields a response without JSON.
            try (InputStream in = response.getStream()) {
                baos = new ByteArrayOutputStream();
                int length;
                // With a null stream the loop never runs and the buffer stays empty. A null
                // resource is allowed in try-with-resources and is simply not closed.
                while (in != null && (length = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                }

                // An empty body, for example from a null stream, is not valid JSON, so JSONObject
                // throws. A body of {} gives an empty object.
                JSONObject json = new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));

                return new DeviceRegistrationService.Response(response.getResponseCode(), json);
            } catch (Exception e) {
                // This catch also takes IOExceptions from read or close, so those never reach the
                // outer catch.
                return new DeviceRegistrationService.Response(response.getResponseCode(), null);
            }
        } catch (IOException e) {
            throw new HttpStatusException(e);
        }
    }
}

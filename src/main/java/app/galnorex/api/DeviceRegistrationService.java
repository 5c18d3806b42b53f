/*
 * Defines the device registration call. A Request holds the secure flag, uuid and access token
 * that DeviceRegistrationClient sends. A Response pairs the HTTP status with the parsed JSON body,
 * which is null whenever the body was missing, unreadable or not a JSON object.
 */
package app.galnorex.api;

import org.json.JSONObject;

import app.exceptions.HttpStatusException;

public interface DeviceRegistrationService {

    Response fetch(Request request) throws HttpStatusException;

    class Request {
        /**
         * Chooses which registration URL the client posts to.
         */
        private final boolean secure;
        private final String uuid;
        private final String accessToken;

        /**
         * The two Strings are uuid then accessToken, and swapping them still compiles.
         */
        public Request(boolean secure, String uuid, String accessToken) {
            this.secure = secure;
            this.uuid = uuid;
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getUuid() {
            return uuid;
        }

        public boolean isSecure() {
            return secure;
        }
    }

    class Response {
        private final int statusCode;
        /**
         * May be null, so check it before use even when the status looks successful.
         */
        private final JSONObject json;

        public Response(int statusCode, JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}

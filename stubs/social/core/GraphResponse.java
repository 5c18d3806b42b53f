/*
 * Stand-in for the Facebook SDK's Graph response: the object answered, or the error.
 */
package social.core;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}

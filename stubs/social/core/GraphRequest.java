/*
 * Stand-in for the Facebook SDK's Graph request. No Graph server is reached: a "me" request is
 * answered with the requested fields of the signed-in user's profile that its token carries, and
 * fails without a token.
 */
package social.core;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * In this stub the callback runs on the calling thread before executeAsync returns, unlike the
     * Facebook SDK, which sends the request in the background and calls back later.
     */
    public void executeAsync() {
        if (accessToken == null) {
            callback.onCompleted(null, new GraphResponse(null, "An active access token must be used to query information about the current user."));
            return;
        }
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            String fields = parameters.getString("fields", "");
            for (String field : fields.split(",")) {
                if (accessToken.getProfile() != null && accessToken.getProfile().has(field.trim())) {
                    me.put(field.trim(), accessToken.getProfile().get(field.trim()));
                }
            }
        } catch (JSONException e) {
            callback.onCompleted(null, new GraphResponse(null, e.getMessage()));
            return;
        }
        callback.onCompleted(me, new GraphResponse(me, null));
    }
}

// Stand-in for Facebook core (com.facebook.GraphRequest): the "me" request answers, on the main looper, with the
// fields asked for in the "fields" parameter, made from the token (email only when the token was granted it).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject obj, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // No Graph API request goes over the network: the answer is built locally from the token
        // and posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = me();
            Log.i("GraphRequest", "me -> " + me);
            if (callback != null) callback.onCompleted(me, new GraphResponse(me));
        });
    }

    // Null without a valid token.
    private JSONObject me() {
        // A missing or expired token gives a null object, and the response carries no error, where
        // the Graph API would report one.
        if (token == null || token.isExpired()) return null;
        String fields = parameters.getString("fields", "id,name");
        JSONObject json = new JSONObject();
        try {
            for (String f : fields.split(",")) {
                switch (f.trim()) {
                    case "id":
                        json.put("id", token.getUserId());
                        break;
                    case "name":
                        json.put("name", "Player " + token.getUserId());
                        break;
                    case "email":
                        if (token.getPermissions().contains("email")) json.put("email", "fb" + token.getUserId() + "@example.com");
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}

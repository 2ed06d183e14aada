// Stand-in for a Facebook Graph API request: no network. The "me" request answers, on the main
// looper, with the fields asked for (the "fields" parameter) taken from the profile the access
// token was made from; with no token the callback gets no object and an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAccessToken == null) {
                mCallback.onCompleted(null, new GraphResponse("{\"error\":{\"message\":\"An active access token must be used\"}}"));
                return;
            }
            JSONObject me = new JSONObject();
            String fields = mParameters.getString("fields");
            try {
                for (Map.Entry<String, String> field : mAccessToken.mProfile.entrySet()) {
                    if (fields == null || ("," + fields + ",").contains("," + field.getKey() + ",")) {
                        me.put(field.getKey(), field.getValue());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            mCallback.onCompleted(me, new GraphResponse(me.toString()));
        });
    }
}

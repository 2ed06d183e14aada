/*
 * Manages named service types on the server: create, rename and delete. Each method puts one or
 * two string keys into an HttpParams, builds the URL from FirebaseConfig.getApiUrl() plus a fixed
 * path, and posts with the third argument true. The outcome is delivered through the handler
 * passed in. The methods share no state beyond the tokens held by HttpConnection.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.util.FirebaseConfig;

public class ServiceTypeConnection extends HttpConnection {
    public ServiceTypeConnection(KAuthToken consumerToken, KAuthToken authToken) {
        super(consumerToken, authToken);
    }

    /**
     * Only a name is sent. No id is passed, so the server assigns one.
     */
    public void add(String name, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        params.put("name", new HttpValues(name));

        String url = FirebaseConfig.getApiUrl() + "/servicetype/add.json";
        // A KAuthException is printed here and reported through responseHandler.onFailure.
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void edit(String id, String name, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // The id picks the record and name replaces its current value. Both keys are sent every
        // time.
        params.put("id", new HttpValues(id));
        params.put("name", new HttpValues(name));

        String url = FirebaseConfig.getApiUrl() + "/servicetype/edit.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            // The handler receives status 0 and null headers and body, so it must not assume a
            // server response exists.
            responseHandler.onFailure(0, null, null, e);
        }
    }

    public void delete(String id, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // The id is the only key the delete endpoint receives.
        params.put("id", new HttpValues(id));

        String url = FirebaseConfig.getApiUrl() + "/servicetype/delete.json";
        try {
            this.post(url, params, true, responseHandler);
        } catch (KAuthException e) {
            e.printStackTrace();
            responseHandler.onFailure(0, null, null, e);
        }
    }
}

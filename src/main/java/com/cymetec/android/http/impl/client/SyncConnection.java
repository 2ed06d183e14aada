/*
 * Requests master data changed since a given point by issuing a GET to the sync endpoint. The
 * request is signed only when the connection holds a private token.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.util.FirebaseConfig;

public class SyncConnection extends HttpConnection {
    public SyncConnection(KAuthToken consumerToken, KAuthToken authToken) {
        super(consumerToken, authToken);
    }

    public void syncMaster(String lastUpdate, AsyncHttpResponseHandler responseHandler) {
        HttpParams params = new HttpParams();
        // lastUpdate is forwarded unchanged. Its format is whatever the server expects.
        params.put("last_update", new HttpValues(lastUpdate));

        String url = FirebaseConfig.getApiUrl() + "/sync.json";
        // The request is signed only when getPrivateToken() returns a value. This lets a sync run
        // before the user has a private token, in which case an unsigned request is sent.
        boolean sign = this.getPrivateToken() != null;
        try {
            this.get(url, params, sign, responseHandler);
        } catch (KAuthException e) {
            // Here a KAuthException reaches the handler through onCancel.
            responseHandler.onCancel();
        }
    }
}

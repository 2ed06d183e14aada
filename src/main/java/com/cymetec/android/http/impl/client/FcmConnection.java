/*
 * Registers a device registration id with the API by posting it to the fcm/register path under
 * FirebaseConfig.getApiUrl() through HttpConnection, with the flag true. A KAuthException from
 * post is printed and passed to handler.onFailure with status 0.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.util.FirebaseConfig;

public class FcmConnection extends HttpConnection {

	public FcmConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void register(String regId, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		// regId is sent as given under reg_id, with no null or empty check here.
		params.put("reg_id", new HttpValues(regId));

		final String rel = FirebaseConfig.getApiUrl() + "/fcm/register.json";
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.onFailure(0, null, null, e);
		}
	}
}

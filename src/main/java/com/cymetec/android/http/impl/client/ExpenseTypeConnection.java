/*
 * Posts create, rename and delete requests for expense types through HttpConnection with the flag
 * true, each to a fixed path under FirebaseConfig.getApiUrl(). Add and edit always send
 * recurrence_id as the constant "L", so callers supply only the name and id. A KAuthException is
 * reported with handler.sendFailureMessage rather than onFailure. In the loopj handler this
 * dispatches the failure as a message instead of running the callback inline.
 */
package com.cymetec.android.http.impl.client;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.http.client.HttpConnection;
import com.cymetec.android.http.kauth.KAuthException;
import com.cymetec.android.http.kauth.KAuthToken;
import com.cymetec.android.http.params.HttpParams;
import com.cymetec.android.http.params.HttpValues;
import com.cymetec.android.util.FirebaseConfig;

public class ExpenseTypeConnection extends HttpConnection {

	public ExpenseTypeConnection(KAuthToken token, KAuthToken extraToken) {
		super(token, extraToken);
	}

	public void add(String name, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("name", new HttpValues(name));
		// Fixed value, not a parameter, so no caller of this class can send a different
		// recurrence_id.
		params.put("recurrence_id", new HttpValues("L"));

		final String rel = FirebaseConfig.getApiUrl() + "/expensetype/add.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.sendFailureMessage(0, null, null, e);
		}
	}

	/**
	 * Edit resends the fixed recurrence_id along with the new name, matching add.
	 */
	public void edit(String id, String name, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("id", new HttpValues(id));
		params.put("name", new HttpValues(name));
		params.put("recurrence_id", new HttpValues("L"));			

		final String rel = FirebaseConfig.getApiUrl() + "/expensetype/edit.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			// Status 0 with null headers and body marks a local auth failure, not a server reply.
			handler.sendFailureMessage(0, null, null, e);
		}
	}

	/**
	 * Deletion needs only the id.
	 */
	public void delete(String id, AsyncHttpResponseHandler handler) {

		HttpParams params = new HttpParams();
		params.put("id", new HttpValues(id));

		final String rel = FirebaseConfig.getApiUrl() + "/expensetype/delete.json";			
		try {
			post(rel, params, true, handler);
		} catch (KAuthException e) {
			e.printStackTrace();
			handler.sendFailureMessage(0, null, null, e);
		}
	}
}

/*
 * Forwards only the server message of an OK reply to onSuccess and ignores any results; a
 * zero-results reply is silently ignored unless overridden.
 */
package com.cymetec.android.http.impl.callback;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ExpenseTypeDeleteResponseHandler extends BukuServisResponseHandler {
	
	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		onSuccess(msg);
	}
	
	public abstract void onSuccess(String msg);

	public void onZeroResult(String time) {}
}

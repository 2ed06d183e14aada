/*
 * Extracts the "photo" string from the results object of an OK reply and hands it, with the
 * message, to the abstract two-argument onOkResult overload.
 */
package com.cymetec.android.http.impl.callback;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PhotoUploadResponseHandler extends BukuServisResponseHandler {

	public final void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time) {
		onOkResult(getString(results, "photo"), msg);
	}
	
	public abstract void onOkResult(String file, String msg);

	public void onZeroResult(String time) {}
}

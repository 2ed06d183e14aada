/*
 * Turns server JSON replies into callbacks. Each reply must wrap its payload in a "bs" object with
 * "status" and "time", and the status decides whether a subclass gets onOkResult, onZeroResult or
 * onError. Subclasses implement only those three; the unwrapping methods are final, so status
 * mapping is the same for every request.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.http.util.JsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BukuServisResponseHandler extends JsonResponseHandler {
	public static final String INVALID_JSON = "Invalid json response";
	

	private static final String TAG = "bs";
	private static final String STATUS_OK = "OK";
	private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	private static final String STATUS_ERROR = "ERROR";

	public abstract void onOkResult(JSONObject results, JSONArray resultsArray, String msg, String time);

	public abstract void onZeroResult(String time);

	public abstract void onError(int code, String msg);

	
	public final void onSuccess(String response, JSONObject jsonResponse) {
		try {
			JSONObject tag = jsonResponse.getJSONObject(TAG);
			String status = tag.getString("status");
			String time = tag.getString("time");
					
			if (status.equals(STATUS_OK)) {
				String msg = "";
				if (!tag.isNull("msg")) {
					msg = tag.getString("msg");
				}
				
				// isNull is true both for an absent key and for a JSON null, so either way the
				// subclass receives two null result arguments.
				if (tag.isNull("results")) {
					onOkResult(null, null, msg, time);
				} else {
					// "results" may be a single object or an array
					Object resultsObj = tag.get("results");
					
					if (resultsObj instanceof JSONObject) {
						onOkResult((JSONObject) resultsObj, null, msg, time);
					} else {
						// Anything that is not an object is cast to JSONArray and goes in the
						// second argument, leaving the first null.
						onOkResult(null, (JSONArray) resultsObj, msg, time);
					}
				}
			} else if (status.equals(STATUS_ZERO_RESULTS)) {
				onZeroResult(time);
			} else if (status.equals(STATUS_ERROR)) {
				JSONObject error = tag.getJSONObject("error");
				onError(error.getInt("code"), error.getString("msg"));
			} else {
				onError(0, "Invalid json response");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onError(0, "Invalid json response: " + e.getMessage());
		}
	}

	public final void onInvalidJson(String response) {
		onError(0, "Invalid json response");
	}
	
	@Override
	public final void onFailure(String response, JSONObject jsonResponse) {
		// With no parsed body there is nothing to inspect, so the raw response text itself becomes
		// the error message.
		if (jsonResponse == null) {
			onError(0, response);
		} else {
			try {
				JSONObject tag = jsonResponse.getJSONObject(TAG);
				String status = tag.getString("status");

				// Unlike onSuccess, any status other than ERROR here, even OK, is reported as an
				// invalid response.
				if (status.equals(STATUS_ERROR)) {
					JSONObject error = tag.getJSONObject("error");
					onError(error.getInt("code"), error.getString("msg"));
				} else {
					onError(0, "Invalid json response");
				}
			} catch (JSONException e) {
				onError(0, "Invalid json response: " + e.getMessage());
			}
		}
	}
}

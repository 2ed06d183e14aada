/*
 * Adapts the async HTTP client's byte-array callbacks into JSON callbacks. A response body is
 * decoded with the platform default charset, parsed, and passed to the abstract onSuccess or
 * onFailure that takes a JSONObject, while bodies that do not parse to a JSON object go to
 * onInvalidJson. Network timeouts and errno failures skip parsing and report a fixed message with
 * a null object. The get helpers read fields with defaults instead of throwing.
 */
package com.cymetec.android.http.util;

import android.os.Build;
import android.system.ErrnoException;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cymetec.android.util.Debug;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonResponseHandler extends AsyncHttpResponseHandler {

	private String rawResponse;

	@Override
	public final void onStart() {
		Debug.i("ASYNC START");
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		String responseString = new String(responseBody, Charset.defaultCharset());
		Debug.i("ASYNC ONSUCCESS " + String.valueOf(statusCode));
		Debug.i("RESPONSE: " + responseString);
		try {
			// nextValue may return an array or a plain string; the cast then throws and, like a
			// parse error, lands in onInvalidJson.
			JSONObject jsonResponse = (JSONObject) new JSONTokener(responseString).nextValue();
			onSuccess(responseString, jsonResponse);
		}catch (JSONException je){
			onInvalidJson(responseString);
		}catch (Exception e){
			onInvalidJson(responseString);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// Checked before responseBody is touched, and the fixed text is passed as rawResponse to
		// onFailure.
		if (error instanceof ConnectTimeoutException || error instanceof SocketTimeoutException) {
			onFailure("Connection time out", null);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && error instanceof ErrnoException) {
			onFailure("Connection failure", null);
		} else {
			try {
				// If responseBody is null, decoding throws before rawResponse is assigned, so
				// onInvalidJson receives whatever an earlier failure stored, or null.
				String responseString = rawResponse = new String(responseBody, Charset.defaultCharset());
				Debug.i("ASYNC ONFAILURE " + String.valueOf(statusCode));
				Debug.i("RESPONSE: " + responseString);
				JSONObject jsonResponse = (JSONObject) new JSONTokener(responseString).nextValue();
				onFailure(responseString, jsonResponse);
			} catch (Exception e) {
				onInvalidJson(rawResponse);
			}
		}
	}

	@Override
	public void onRetry(int retryNo) {
		Debug.i("ASYNC RETRY");
	}

	@Override
	public void onCancel() {
		Debug.i("ASYNC CANCEL");
	}

	public abstract void onInvalidJson(String rawResponse);

	public abstract void onSuccess(String rawResponse, JSONObject response);

	public abstract void onFailure(String rawResponse, JSONObject errorResponse);

	/**
	 * Returns the fallback when the key is missing, JSON null, or cannot be converted; getInt and
	 * getDouble follow the same pattern with 0.
	 */
	public String getString(JSONObject json, String key) {
		String res = "";
		try {
			if (!json.isNull(key)) {
				res = json.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public int getInt(JSONObject json, String key) {
		int res = 0;
		try {
			if (!json.isNull(key)) {
				res = json.getInt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public double getDouble(JSONObject json, String key) {
		double res = 0.0;
		try {
			if (!json.isNull(key)) {
				res = json.getDouble(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}

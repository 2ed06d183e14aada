/*
 * Ignores the response body on success and only forwards the request code to onSuccess, so the
 * subclass learns that the deletion completed. A zero result is ignored.
 */
package com.cymetec.android.http.impl.callback;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VehicleDeleteResponseHandler extends BukuServisResponseHandler
{
	@Override
	public void onZeroResult(String reqCode)
	{
		
	}
	
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode, String userLastUpdate) {
		
		onSuccess(reqCode);
	}
	
	public abstract void onSuccess(String reqCode);
}

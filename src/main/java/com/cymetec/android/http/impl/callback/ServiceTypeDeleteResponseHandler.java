/*
 * Adapts the shared OK-result callback into one onSuccess call that carries only the msg string
 * and ignores the JSON payload.
 */
package com.cymetec.android.http.impl.callback;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ServiceTypeDeleteResponseHandler extends BukuServisResponseHandler 
{	

	public abstract void onSuccess(String lastUpdate);

	@Override
	public void onZeroResult(String lastUpdate) {
		
	}

	@Override
	public final void onOkResult(JSONObject resp, JSONArray data, String msg, String lu) {	
		onSuccess(msg);
	}
	
}

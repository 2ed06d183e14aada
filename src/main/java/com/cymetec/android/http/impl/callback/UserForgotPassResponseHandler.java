/*
 * Reads email and name from the top level of a forgot-password response and passes them, with msg,
 * to the abstract three-argument onOkResult overload.
 */
package com.cymetec.android.http.impl.callback;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UserForgotPassResponseHandler extends BukuServisResponseHandler 
{	

	public abstract void onOkResult(String email, String name, String lastUpdate);

	@Override
	public void onZeroResult(String message) {
		
	}

	@Override
	public final void onOkResult(JSONObject resp, JSONArray data, String msg, String lu)
	{
		onOkResult(getString(resp, "email"), getString(resp, "name"), msg);
	}

}

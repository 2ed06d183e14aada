/*
 * Builds a User that holds only email, name and photo, read from the userEmail, userName and
 * userPhoto keys of resp, and passes it with msg to the abstract two-argument onOkResult.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UserInfoResponseHandler extends BukuServisResponseHandler 
{	

	public abstract void onOkResult(User user, String lastUpdate);

	@Override
	public void onZeroResult(String lastUpdate) {
		
	}

	@Override
	public final void onOkResult(JSONObject resp, JSONArray data, String msg, String lu)
	{	
		User user = new User();
		user.email = getString(resp, "userEmail");
		user.name = getString(resp, "userName");
		user.photo = getString(resp, "userPhoto");
		onOkResult(user, msg);
	}

}

/*
 * Turns the JSON object of a successful user response into a User model and hands it to the
 * subclass through the two-argument onOkResult. The final four-argument override fixes this
 * mapping, so subclasses only receive the finished model. A zero result is ignored.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler untuk menghandle response http yang hasil akhirnya adalah
 * sebuah Model User.
 */
public abstract class UserUpdateResponseHandler extends BukuServisResponseHandler
{
	@Override
	public void onZeroResult(String reqCode)
	{
	}
	
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode,String userLastUpdate)
	{
		User user = new User();
		user.id   		 	= getString(result, "userId");
		user.email     		= getString(result, "userEmail");
		user.name    		= getString(result, "userName");
		user.location   	= getString(result, "userLocation");
		user.photo   		= getString(result, "userPhoto");
		user.facebookId    	= getString(result, "userFacebookId");
		user.googleId   	= getString(result, "userGoogleId");
		user.facebookName   = getString(result, "userFacebookName");
		user.googleName    	= getString(result, "userGoogleName");
		user.verified   	= getInt(result, "userVerified");
		// The timestamp passed in by the caller, not a field of result, becomes lastUpdate.
		user.lastUpdate = userLastUpdate;
		
		int hasSetPassword = getInt(result, "userHasSetPassword");
		// Only a value of exactly 1 marks the password as set; 0 or any other number gives false.
		user.hasSetPassword = hasSetPassword == 1 ? true : false;
	
		onOkResult(user, reqCode);
	}

	public abstract void onOkResult(User result,String reqCode);
}

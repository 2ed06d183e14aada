/*
 * Reads the photos array of a successful response into a String array and passes it to onSuccess.
 * A missing or malformed array is reported through onError with code 0 instead, and a zero result
 * is ignored.
 */
package com.cymetec.android.http.impl.callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleAddPhotoResponseHandler extends BukuServisResponseHandler
{
	@Override
	public void onZeroResult(String reqCode)
	{
		
	}
	
	@Override
	public final void onOkResult(JSONObject result, JSONArray results, String reqCode, String userLastUpdate)
	{
		try {			
			JSONArray photos = result.getJSONArray("photos");
			
			// Starts empty, so an empty photos array yields a zero-length array rather than null.
			String[] arrPhotos = new String[0];
			if(photos.length() > 0)
			{				
				arrPhotos = new String[photos.length()];		
				for(int i = 0; i < photos.length(); i++)
					arrPhotos[i] = photos.getString(i);
			}
			
			onSuccess(arrPhotos, reqCode);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			onError(0, "Invalid json response: "+e.getMessage());
		}
	}

	public abstract void onSuccess(String[] photos, String reqCode);
}

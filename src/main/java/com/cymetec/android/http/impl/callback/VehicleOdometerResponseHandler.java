/*
 * Turns the top-level results array of a successful response into OdometerLog entries inside a
 * Sync and hands it to the two-argument onOkResult. Unlike the other handlers, it ignores the
 * result object. A JSONException reports code 0 through onError and delivers nothing.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.OdometerLog;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleOdometerResponseHandler extends BukuServisResponseHandler
{
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode, String userLastUpdate) {
		
		try
		{
			Sync sync = new Sync();
			
			// results must be non-null here; an empty array leaves odometerLogs unassigned and
			// still calls onOkResult.
			int count = results.length();
			if(count > 0)
			{
				sync.odometerLogs = new ArrayList<OdometerLog>();
				for(int i=0; i < count; i++)
				{
					JSONObject json = results.getJSONObject(i);
					
					OdometerLog odometerLog = new OdometerLog();
					odometerLog.id    	    = this.getString(json, "id");
					odometerLog.userId      = this.getString(json, "userId");
					odometerLog.vehicleId  	= this.getString(json, "vehicleId");
					
					odometerLog.date   	    = this.getString(json, "date");
					odometerLog.notes  	    = this.getString(json, "notes");
					odometerLog.status     	= this.getString(json, "status");
					odometerLog.lastUpdate  = this.getString(json, "lastUpdate");
					
					// The server's isInit flag is stored as an int in init.
					odometerLog.init 	= this.getInt(json, "isInit");
					odometerLog.odometer = this.getInt(json, "odometer");
					sync.odometerLogs.add(odometerLog);
				}
			}
			
			onOkResult(sync, reqCode);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			onError(0, "Invalid json response: "+e.getMessage());
		}
	}
	
	public abstract void onOkResult(Sync sync, String reqCode);
}

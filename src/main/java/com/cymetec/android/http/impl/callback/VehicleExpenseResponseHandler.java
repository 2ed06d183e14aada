/*
 * Collects expense types, locations and expense log entries from three optional arrays in a
 * successful response into one Sync. It passes that Sync to the two-argument onOkResult that
 * subclasses implement. Each array is read independently, so a response may carry any mix of them.
 * A JSONException in any entry aborts the whole parse and reports code 0 through onError, so
 * nothing is delivered partially.
 */
package com.cymetec.android.http.impl.callback;

import com.cymetec.android.model.ExpenseLog;
import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.model.Sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleExpenseResponseHandler extends BukuServisResponseHandler
{
	@Override
	public final void onOkResult(JSONObject result, JSONArray results,
			String reqCode, String userLastUpdate) {
		
		try
		{
			// The Sync's lists are assigned only for non-empty arrays; with type and location
			// present but expense absent, only expenseTypes and locations are set.
			Sync sync = new Sync();
			
			// isNull covers both a missing key and a JSON null, so the section is simply skipped.
			if(!result.isNull("type"))
			{
				JSONArray temp = result.getJSONArray("type");
				int count = temp.length();
				if(count > 0)
				{
					sync.expenseTypes = new ArrayList<ExpenseType>();
					for(int i=0; i < count; i++)
					{
						// getJSONObject throws if an element is not an object, which ends the
						// whole parse in onError.
						JSONObject json = temp.getJSONObject(i);
						ExpenseType expenseType = new ExpenseType();
						expenseType.id    	    = this.getString(json, "id");
						expenseType.userId      = this.getString(json, "userId");
						expenseType.recurrenceId  = this.getString(json, "recurrenceId");
						expenseType.name  		= this.getString(json, "name");
						expenseType.status   	= this.getString(json, "status");
						expenseType.lastUpdate 	= this.getString(json, "lastUpdate");
						sync.expenseTypes.add(expenseType);
					}
				}
			}
			
			if(!result.isNull("location"))
			{
				JSONArray temp = result.getJSONArray("location");
				int count = temp.length();
				if(count > 0)
				{
					sync.locations = new ArrayList<com.cymetec.android.model.Location>();
					for(int i=0; i < count; i++)
					{
						JSONObject json = temp.getJSONObject(i);
						com.cymetec.android.model.Location location = new com.cymetec.android.model.Location();
						location.id    	     	 = this.getString(json, "id");
						location.userId     	= this.getString(json, "userId");
						location.typeId  		= this.getString(json, "typeId");
						location.name  			= this.getString(json, "name");
						location.status   		= this.getString(json, "status");
						location.lastUpdate 	= this.getString(json, "lastUpdate");
						sync.locations.add(location);
					}
				}				
			}
			
			if(!result.isNull("expense"))
			{
				// Same empty-array rule as above: an empty expense array leaves expenseLogs
				// unassigned.
				JSONArray temp = result.getJSONArray("expense");
				int count = temp.length();
				if(count > 0)
				{
					sync.expenseLogs = new ArrayList<ExpenseLog>();
					for(int i=0; i < count; i++)
					{
						JSONObject json = temp.getJSONObject(i);
						ExpenseLog expenseLog = new ExpenseLog();
						expenseLog.id    	    = this.getString(json, "id");
						expenseLog.userId      = this.getString(json, "userId");
						expenseLog.vehicleId  = this.getString(json, "vehicleId");
						expenseLog.typeId  		= this.getString(json, "typeId");
						expenseLog.locationId   	= this.getString(json, "locationId");
						expenseLog.date 	= this.getString(json, "date");
						expenseLog.notes 	= this.getString(json, "notes");
						expenseLog.status 	= this.getString(json, "status");
						expenseLog.lastUpdate 	= this.getString(json, "lastUpdate");
						
						// Odometer is read as an integer and total as a double; the other fields
						// of the entry are strings.
						expenseLog.odometer = this.getInt(json, "odometer");
						expenseLog.total    = this.getDouble(json, "total");
						sync.expenseLogs.add(expenseLog);
					}
				}
			}
			
			// Reached only when all three sections parsed without error.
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

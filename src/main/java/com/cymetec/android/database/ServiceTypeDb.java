/*
 * Reads and deletes service types in service_type through the inherited connection: getList
 * returns one user's types sorted by name, and delete removes one by st_id.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.ServiceType;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class ServiceTypeDb extends Database
{
	private static final String TBL_NAME = "service_type";

	public ServiceTypeDb(SQLiteDatabase db) 
	{
		super(db);
	}
	
	/**
	 * An empty list is returned, never null, when the connection is null or the user has none;
	 * each row yields only id and name.
	 */
	public ArrayList<ServiceType> getList(String userId)
	{
		ArrayList<ServiceType> list = new ArrayList<ServiceType>();
		
		if (mSqLite == null) return list;
		
		String selectQuery = "SELECT * FROM " + TBL_NAME + " WHERE user_id = ? ORDER BY st_name ASC";   
		   
		Debug.i(selectQuery);
		   	
		Cursor cursor = mSqLite.rawQuery(selectQuery, new String[] { String.valueOf(userId) });
		
		// looping through all rows and adding to list
    	if (cursor != null)  
    	{			
			if (cursor.moveToFirst())
			{
				list = new ArrayList<ServiceType>();
				
				do
				{
					ServiceType obj = new ServiceType();
					
					obj.id = cursor.getString(cursor.getColumnIndex("st_id"));
					obj.name = cursor.getString(cursor.getColumnIndex("st_name"));
					
					Debug.i(obj.name);
														
					list.add(obj);
					 
					// Move to next row
					cursor.moveToNext();
					
				}
				while (!cursor.isAfterLast());
			}
		
			cursor.close();
    	}
		
		return list;	
	}
	
	public void delete(String stId)
	{
		if (mSqLite == null) return;
		// Only the service_type row is deleted; a schedule still holding this st_id then reads a
		// null service type name through ScheduleDb's LEFT JOIN.
		mSqLite.delete(TBL_NAME, "st_id = ?", new String[] { String.valueOf(stId) });
	}
	

}

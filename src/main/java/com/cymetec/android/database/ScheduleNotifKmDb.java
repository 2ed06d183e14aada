/*
 * Keeps per-user kilometre notification records for schedules in schedule_notif_km, each keyed by
 * sc_id and user_id with a kilometre value in sn_km. insert adds a row, and getDetail and getAll
 * read rows back as NotifKm objects. delete removes one schedule's record for a user, and
 * deleteAll removes all of a user's records. Each method does nothing, or returns null, when the
 * inherited connection is null.
 */
package com.cymetec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.NotifKm;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class ScheduleNotifKmDb extends Database 
{
	private static final String TBL_NAME = "schedule_notif_km";
	
	public ScheduleNotifKmDb(SQLiteDatabase db) 
	{
		super(db);
	}
	
	/**
	 * Returns null when no row matches. The arguments are bound as userId then schId to follow the
	 * WHERE clause, which is the reverse of the parameter order.
	 */
	public NotifKm getDetail(String schId, String userId)
	{
		NotifKm obj = null;
		
		if (mSqLite == null) return null; 
			
		String selectQuery = "SELECT * FROM " + TBL_NAME + " "
							+ "WHERE user_id = ? AND sc_id = ?";
			
		Debug.i(selectQuery);
		
		Cursor cursor = mSqLite.rawQuery(selectQuery, new String[] { String.valueOf(userId), String.valueOf(schId) });
		
		// looping through all rows, the last one wins
    	if (cursor != null)  
    	{			
			if (cursor.moveToFirst())
			{
				obj = new NotifKm();
				
				do
				{
					obj.scheduleId = cursor.getString(cursor.getColumnIndex("sc_id"));
					obj.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					obj.kilometer= cursor.getInt(cursor.getColumnIndex("sn_km"));
					
					// Move to next row
					cursor.moveToNext();
				}
				while (!cursor.isAfterLast());
			}
			
			cursor.close();
    	}
		
		return obj;
	}
	
	/**
	 * Unlike the list readers in the other classes, this returns null rather than an empty list
	 * when the connection is null or the user has no rows, so callers must check for null.
	 */
	public  ArrayList<NotifKm> getAll(String userId)
	{
		ArrayList<NotifKm> list = null;
		
		if (mSqLite == null) return null; 
			
		String selectQuery = "SELECT * FROM " + TBL_NAME + " "
							+ "WHERE user_id = ?";
			
		Debug.i(selectQuery);
		
		Cursor cursor = mSqLite.rawQuery(selectQuery, new String[] { String.valueOf(userId) });
		
		// looping through all rows and adding to list
    	if (cursor != null)  
    	{			
			if (cursor.moveToFirst())
			{
				list = new ArrayList<NotifKm>();
				
				do
				{
					NotifKm obj = new NotifKm();
					
					obj.scheduleId = cursor.getString(cursor.getColumnIndex("sc_id"));
					obj.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					obj.kilometer= cursor.getInt(cursor.getColumnIndex("sn_km"));
								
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
	
	/**
	 * No check for an existing row is made first; whether a second row for the same schedule and
	 * user is stored depends on the table's constraints, and getDetail would then return the last
	 * one read.
	 */
	public void insert(String userId, String schId, int kilometer)
	{
		if (mSqLite == null) return; 
			
		ContentValues values = new ContentValues();
		
		values.put("sc_id", schId);
		values.put("user_id", userId);
		values.put("sn_km", kilometer);
				
		Debug.i("Insert notif km sc_id" + schId + ", user_id " + userId);
		
		mSqLite.insert(TBL_NAME, null, values);
	}
	
	public void delete(String schId, String userId)
	{
		if (mSqLite == null) return;
		
		Debug.i("Delete notif km  sc_id " + schId);
		
		// Both keys are bound, so only this user's record for the schedule is removed.
		mSqLite.delete(TBL_NAME, "sc_id = ? AND user_id = ?", new String[] { String.valueOf(schId), String.valueOf(userId) });
	}
	
	public void deleteAll(String userId)
	{
		if (mSqLite == null) return;
		
		Debug.i("Delete notif km user id " + userId);
		
		mSqLite.delete(TBL_NAME, "user_id = ?", new String[] { String.valueOf(userId) });
	}

}

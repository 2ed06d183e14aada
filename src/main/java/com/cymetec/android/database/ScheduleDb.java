/*
 * Reads and writes rows of the schedule table through the SQLite connection held by the Database
 * base class. The read queries join expense_type and service_type, so each Schedule carries both
 * type ids and names. Every method checks that connection first and returns an empty list, null or
 * nothing when it is null. The two getList overloads share one query, and the shorter one passes
 * an empty keyword. getListByUser covers all vehicles of a user through the vehicle table, while
 * getDetail reads one schedule, notes included.
 */
package com.cymetec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.Schedule;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class ScheduleDb extends Database
{

	/**
	 * Table used by every statement here; column names with the sc_ prefix are written out in each
	 * query and cursor read.
	 */
	private static final String TBL_NAME = "schedule";
	
	public ScheduleDb(SQLiteDatabase db) 
	{
		super(db);
	}
	
	/**
	 * Removes the schedule whose sc_id equals schId; an unknown id deletes zero rows and reports
	 * nothing.
	 */
	public void delete(String schId)
	{
		if (mSqLite == null) return; 
		mSqLite.delete(TBL_NAME, "sc_id = ?", new String[] { String.valueOf(schId) });
	}
	
	/**
	 * Stores done in sc_done for one schedule. Unlike the other methods, this one also returns
	 * early when the connection is closed, so an update after close is dropped without notice.
	 */
	public void setComplete(String schId, int done)
	{
		if (mSqLite == null || (mSqLite != null && !mSqLite.isOpen())) return;  
			
		ContentValues values = new ContentValues();	
		
		values.put("sc_done", done);
		
    	mSqLite.update(TBL_NAME, values, "sc_id = ?", new String[] { String.valueOf(schId) });
    }
	
	/**
	 * An empty keyword makes the shared query skip the name filter, giving all schedules of the
	 * vehicle with the given done state.
	 */
	public ArrayList<Schedule> getList(String uvId, int done)
	{
		ArrayList<Schedule> list = new ArrayList<Schedule>();
		
		if (mSqLite == null) return list;
		
		return getList(uvId, "", done);
	}
	
	/**
	 * done is written into the SQL text, while uvId and the keyword are bound parameters; keyword
	 * must not be null, since equals is called on it. A non-empty keyword is wrapped in percent
	 * signs and matched against both type names: "oil" becomes "%oil%" and matches a type named
	 * "Engine oil". Rows are sorted by sc_date, and then by sc_km when dates are equal.
	 */
	public ArrayList<Schedule> getList(String uvId, String keyword, int done)
	{
		ArrayList<Schedule> list = new ArrayList<Schedule>();		
		
		if (mSqLite == null) return list;
			
		String selectQuery = "SELECT * FROM "
							+ TBL_NAME + " a "
							+ "LEFT JOIN expense_type b USING(et_id) "
							+ "LEFT JOIN service_type c USING(st_id) "
							+ "WHERE uv_id = ? AND sc_done = '" + done + "' "
							+ (!keyword.equals("") ? " AND (et_name LIKE ? OR st_name LIKE ?)" : "")
							+ " ORDER BY sc_date ASC, sc_km ASC";
		
		// the keyword is only bound when the search filter is part of the query
		String[] selectArgs = !keyword.equals("")
							? new String[] { String.valueOf(uvId), "%" + keyword + "%", "%" + keyword + "%" }
							: new String[] { String.valueOf(uvId) };
		
		Debug.i(selectQuery);
		
		Cursor cursor = mSqLite.rawQuery(selectQuery, selectArgs);
		
		// looping through all rows and adding to list
    	if (cursor != null)  
    	{			
			// moveToFirst is false on an empty result, so the loop is skipped and the empty list
			// created above is returned.
			if (cursor.moveToFirst())
			{
				list = new ArrayList<Schedule>();
				
				do
				{
					Schedule obj = new Schedule();
					
					// vehicleId and notes are not read in this method, so those fields keep the
					// Schedule defaults.
					obj.id = cursor.getString(cursor.getColumnIndex("sc_id"));
					obj.expenseTypeId = cursor.getString(cursor.getColumnIndex("et_id"));
					obj.expenseType = cursor.getString(cursor.getColumnIndex("et_name"));
					obj.serviceTypeId = cursor.getString(cursor.getColumnIndex("st_id"));
					obj.serviceType = cursor.getString(cursor.getColumnIndex("st_name"));
					obj.onKm = cursor.getInt(cursor.getColumnIndex("sc_km"));
					obj.onDate = cursor.getString(cursor.getColumnIndex("sc_date"));
					obj.repeatTime = cursor.getInt(cursor.getColumnIndex("sc_repeat_time"));
					obj.repeatKm = cursor.getInt(cursor.getColumnIndex("sc_repeat_km"));
					obj.reminderDate = cursor.getString(cursor.getColumnIndex("sc_reminder_date"));
					obj.reminderKm = cursor.getInt(cursor.getColumnIndex("sc_reminder_km"));
					obj.done = cursor.getInt(cursor.getColumnIndex("sc_done"));
									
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
	 * The inner join drops schedules whose uv_id has no vehicle row, while the left joins keep
	 * schedules without a matching type and leave those names null. Vehicle columns are not
	 * selected, and with no ORDER BY the row order is not fixed.
	 */
	public ArrayList<Schedule> getListByUser(String userId)
	{
		ArrayList<Schedule> list = new ArrayList<Schedule>();		
		
		if (mSqLite == null) return list;
			
		String selectQuery = "SELECT a.*, c.*, d.* FROM "
							+ TBL_NAME + " a "
							+ "JOIN vehicle b USING(uv_id) "
							+ " LEFT JOIN expense_type c USING(et_id) "
							+ "LEFT JOIN service_type d USING(st_id) "
							+ "WHERE b.user_id = ?";
		
		Debug.i(selectQuery);
		
		Cursor cursor = mSqLite.rawQuery(selectQuery, new String[] { String.valueOf(userId) });
		
		// looping through all rows and adding to list
    	if (cursor != null)  
    	{			
			if (cursor.moveToFirst())
			{
				list = new ArrayList<Schedule>();
				
				do
				{
					Schedule obj = new Schedule();
					
					obj.id = cursor.getString(cursor.getColumnIndex("sc_id"));
					// Unlike getList, this reads uv_id so each schedule shows which vehicle it
					// belongs to.
					obj.vehicleId = cursor.getString(cursor.getColumnIndex("uv_id"));					
					obj.expenseTypeId = cursor.getString(cursor.getColumnIndex("et_id"));
					obj.expenseType = cursor.getString(cursor.getColumnIndex("et_name"));
					obj.serviceTypeId = cursor.getString(cursor.getColumnIndex("st_id"));
					obj.serviceType = cursor.getString(cursor.getColumnIndex("st_name"));
					obj.onKm = cursor.getInt(cursor.getColumnIndex("sc_km"));
					obj.onDate = cursor.getString(cursor.getColumnIndex("sc_date"));
					obj.repeatTime = cursor.getInt(cursor.getColumnIndex("sc_repeat_time"));
					obj.repeatKm = cursor.getInt(cursor.getColumnIndex("sc_repeat_km"));
					obj.reminderDate = cursor.getString(cursor.getColumnIndex("sc_reminder_date"));
					obj.reminderKm = cursor.getInt(cursor.getColumnIndex("sc_reminder_km"));
					obj.done = cursor.getInt(cursor.getColumnIndex("sc_done"));
									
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
	 * Returns null both when the connection is missing and when no row has this sc_id.
	 */
	public Schedule getDetail(String schId)
	{
		Schedule obj = null;		
		
		if (mSqLite == null) return null;
			
		String selectQuery = "SELECT * FROM "
							+ TBL_NAME + " a "
							+ "LEFT JOIN expense_type b USING(et_id) "
							+ "LEFT JOIN service_type c USING(st_id) "
							+ "WHERE sc_id = ? ";
		
		Debug.i(selectQuery);
		
		Cursor cursor = mSqLite.rawQuery(selectQuery, new String[] { String.valueOf(schId) });
		
		// looping through all rows, the last one wins
    	if (cursor != null)  
    	{			
			if (cursor.moveToFirst())
			{
				obj = new Schedule();
				
				do
				{
					obj.id = cursor.getString(cursor.getColumnIndex("sc_id"));
					obj.vehicleId = cursor.getString(cursor.getColumnIndex("uv_id"));
					obj.expenseTypeId = cursor.getString(cursor.getColumnIndex("et_id"));
					obj.expenseType = cursor.getString(cursor.getColumnIndex("et_name"));
					obj.serviceTypeId = cursor.getString(cursor.getColumnIndex("st_id"));
					obj.serviceType = cursor.getString(cursor.getColumnIndex("st_name"));
					obj.onKm = cursor.getInt(cursor.getColumnIndex("sc_km"));
					obj.onDate = cursor.getString(cursor.getColumnIndex("sc_date"));
					obj.repeatTime = cursor.getInt(cursor.getColumnIndex("sc_repeat_time"));
					obj.repeatKm = cursor.getInt(cursor.getColumnIndex("sc_repeat_km"));
					obj.reminderDate = cursor.getString(cursor.getColumnIndex("sc_reminder_date"));
					obj.reminderKm = cursor.getInt(cursor.getColumnIndex("sc_reminder_km"));
					obj.done = cursor.getInt(cursor.getColumnIndex("sc_done"));
					// Notes are read only here, not by the list methods.
					obj.notes = cursor.getString(cursor.getColumnIndex("sc_notes"));						
					
					// Move to next row
					cursor.moveToNext();
					
				}
				while (!cursor.isAfterLast());				
			}		
			
			cursor.close();
    	}
		
		return obj;
	}

}

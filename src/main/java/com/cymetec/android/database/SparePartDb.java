/*
 * Reads and deletes spare parts in spare_part through the inherited connection: getList returns
 * one user's parts sorted by name, and delete removes a single part by sp_id.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.SparePart;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class SparePartDb extends Database
{
	private static final String TBL_NAME = "spare_part";
	
	public SparePartDb(SQLiteDatabase db) 
	{
		super(db);
	}

	/**
	 * An empty list is returned, never null, when the connection is null or the user owns no
	 * parts; only sp_id and sp_name are read, and each name is also logged.
	 */
	public ArrayList<SparePart> getList(String userId)
	{
		ArrayList<SparePart> list = new ArrayList<SparePart>();
		
		if (mSqLite == null) return list; 
		
		String selectQuery = "SELECT * FROM " + TBL_NAME + " WHERE user_id = ? ORDER BY sp_name ASC";     
		
		Debug.i(selectQuery);
			
		Cursor cursor = mSqLite.rawQuery(selectQuery, new String[] { String.valueOf(userId) });
		
		// looping through all rows and adding to list
    	if (cursor != null)  
    	{			
			if (cursor.moveToFirst())
			{
				list = new ArrayList<SparePart>();
				
				do
				{
					SparePart obj = new SparePart();
					
					obj.id = cursor.getString(cursor.getColumnIndex("sp_id"));
					obj.name = cursor.getString(cursor.getColumnIndex("sp_name"));
														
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
	
	public void delete(String spId)
	{
		if (mSqLite == null) return;
		// An unknown sp_id deletes zero rows and is not reported.
		mSqLite.delete(TBL_NAME, "sp_id = ?", new String[] { String.valueOf(spId) });
	}
	
}

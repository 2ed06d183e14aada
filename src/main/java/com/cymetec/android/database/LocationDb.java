/*
 * Reads and deletes rows of the location table through the SQLite handle kept by the Database
 * superclass. getList returns sorted id and name pairs for one user and location type, and delete
 * removes one row by lc_id. When the handle is null, both skip the database and getList returns an
 * empty list.
 */
package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.Location;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class LocationDb extends Database {

	private static final String TBL_NAME = "location";

	public LocationDb(SQLiteDatabase sqLite) {
		super(sqLite);
	}

	
	/**
	 * Returns an empty list, never null, when there are no rows. The two bound arguments must stay
	 * in the same order as the placeholders: user_id first, then lt_id.
	 */
	public ArrayList<Location> getList(String userId, String locationTypeId) {
		ArrayList<Location> contents = new ArrayList<Location>();
		if (mSqLite == null) {
			return contents;
		}
		String query = "SELECT * FROM " + TBL_NAME 
				+ " WHERE user_id = ? "
				+ " AND lt_id = ?"
				+ " ORDER BY lc_name ASC";
		Debug.i(query);
		Cursor c = mSqLite.rawQuery(query, new String[] { String.valueOf(userId), String.valueOf(locationTypeId) });
		if (c != null) {
			if (c.moveToFirst()) {
				contents = new ArrayList<Location>();
				while (!c.isAfterLast()) {
					Location content = new Location();
					content.id = c.getString(c.getColumnIndex("lc_id"));
					content.name = c.getString(c.getColumnIndex("lc_name"));
					Debug.i(content.name);
					contents.add(content);
					c.moveToNext();
				}
			}
			c.close();
		}
		return contents;
	}

	
	/**
	 * Deletes only rows whose lc_id equals id.
	 */
	public void delete(String id) {
		if (mSqLite == null) {
			return;
		}
		String cond = "lc_id = ?";
		mSqLite.delete(TBL_NAME, cond, new String[] { String.valueOf(id) });
	}

}

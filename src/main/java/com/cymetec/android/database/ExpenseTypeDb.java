package com.cymetec.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.ExpenseType;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

/**
 * Data access for the expense_type table. When mSqLite is null it returns an empty list or does
 * nothing.
 */
public class ExpenseTypeDb extends Database{
	
	private static final String TBL_NAME = "expense_type";
	
	public ExpenseTypeDb(SQLiteDatabase db) {
		super(db);
	}
	
	/**
	 * get Expense type list by specific user, then sorted by name in ASC mode
	 * @param userId
	 * @return
	 */
	public ArrayList<ExpenseType> getList(final String userId){
		
		// Lists every type the user owns, sorted by name, including types that no log uses.
		ArrayList<ExpenseType> list = new ArrayList<ExpenseType>();
		
		if(mSqLite == null){
			return list;
		}
		
		String sql = "SELECT * FROM expense_type WHERE user_id = ? ORDER BY et_name ASC";
		
		Debug.i(sql);
		
		Cursor cursor = mSqLite.rawQuery(sql, new String[]{userId});
		if(cursor != null){
			if(cursor.moveToFirst()){
				
				list = new ArrayList<ExpenseType>();
				
				while(!cursor.isAfterLast()){
					ExpenseType type = new ExpenseType();
					type.id = cursor.getString(cursor.getColumnIndex("et_id"));
					type.name = cursor.getString(cursor.getColumnIndex("et_name"));
					type.recurrenceId = cursor.getString(cursor.getColumnIndex("rc_id"));
					
					Debug.i(type.name);
					
					list.add(type);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * delete the specific Expense type by expense type id from db
	 * @param expenseTypeId
	 */
	public void delete(final String expenseTypeId){
		if(mSqLite == null){
			return;
		}
		// Only the type row is removed here. Logs that still hold this et_id drop out of the
		// inner-joined queries in ExpenseDb.
		mSqLite.delete(TBL_NAME, "et_id = ?", new String[]{expenseTypeId});
	}
}

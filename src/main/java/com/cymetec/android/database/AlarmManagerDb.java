/*
 * Reads and writes rows of the schedule_alarm SQLite table and turns each row into a
 * ScheduleAlarm. Every method first checks the inherited handle and does nothing, or returns null,
 * when it is missing, so a handle must be supplied or reloaded before use. Rows are keyed by
 * user_id together with sc_id: getDetail and delete match both, while getAll and deleteAll match
 * only user_id. The column names written by insert must stay in step with those read back by the
 * two query methods.
 */
package com.cymetec.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymetec.android.model.ScheduleAlarm;
import com.cymetec.android.util.Debug;

import java.util.ArrayList;

public class AlarmManagerDb extends Database{

    private static final String TBL_NAME = "schedule_alarm";
    
    public AlarmManagerDb(SQLiteDatabase sqLite) {
        super(sqLite);
        
    }
    
    /**
     * Returns null when there is no handle or no row matches. If several rows share the same user
     * and schedule ids, the loop keeps overwriting one object, so its fields come from the last
     * row read.
     */
    public ScheduleAlarm getDetail(String schedule_id, String user_id){
        if (mSqLite == null)
            return null;

        String sql = "SELECT * FROM " + TBL_NAME + " WHERE user_id = ? AND sc_id = ?";
        Debug.i(sql);
        // The bind values must follow the placeholder order in the SQL: user_id first, then sc_id,
        // the reverse of the parameter order.
        Cursor cursor = mSqLite.rawQuery(sql, new String[] { String.valueOf(user_id), String.valueOf(schedule_id) });
        ScheduleAlarm alarm = null;
        if (cursor != null && cursor.moveToFirst()) {
            alarm = new ScheduleAlarm();
            while(!cursor.isAfterLast()){
                alarm.scheduleId = cursor.getString(cursor.getColumnIndex("sc_id"));
                alarm.id = cursor.getString(cursor.getColumnIndex("am_id"));
                alarm.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                alarm.time = cursor.getString(cursor.getColumnIndex("am_time"));
                alarm.type = cursor.getString(cursor.getColumnIndex("am_type"));
                alarm.name = cursor.getString(cursor.getColumnIndex("am_name"));
                alarm.date = cursor.getString(cursor.getColumnIndex("am_date"));
                alarm.km = cursor.getString(cursor.getColumnIndex("am_km"));
                alarm.reminder = cursor.getString(cursor.getColumnIndex("am_reminder"));              
                cursor.moveToNext();
            }
            cursor.close();            
        }        
        // Reached with an open cursor only when the query returned no rows, because a cursor with
        // rows was already closed inside the block above.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return alarm;
    }
    
    /**
     * Builds one ScheduleAlarm per matching row, in cursor order. It returns null rather than an
     * empty list when the user has no rows, so callers must check for null.
     */
    public ArrayList<ScheduleAlarm> getAll(String user_id){
        if (mSqLite == null)
            return null;

        String sql = "SELECT * FROM " + TBL_NAME + " WHERE user_id = ?";
        Debug.i(sql);
        Cursor cursor = mSqLite.rawQuery(sql, new String[] { String.valueOf(user_id) });
        ArrayList<ScheduleAlarm> alarmList = null;
        if (cursor != null && cursor.moveToFirst()) {
            alarmList = new ArrayList<ScheduleAlarm>();
            while(!cursor.isAfterLast()){
                ScheduleAlarm alarm = new ScheduleAlarm();
                alarm.scheduleId = cursor.getString(cursor.getColumnIndex("sc_id"));
                alarm.id = cursor.getString(cursor.getColumnIndex("am_id"));
                alarm.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                alarm.time = cursor.getString(cursor.getColumnIndex("am_time"));
                alarm.type = cursor.getString(cursor.getColumnIndex("am_type"));
                alarm.name = cursor.getString(cursor.getColumnIndex("am_name"));
                alarm.date = cursor.getString(cursor.getColumnIndex("am_date"));
                alarm.km = cursor.getString(cursor.getColumnIndex("am_km"));
                alarm.reminder = cursor.getString(cursor.getColumnIndex("am_reminder"));
                alarmList.add(alarm);                
                cursor.moveToNext();
            }
            cursor.close();            
        }        
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return alarmList;
    }
    
    /**
     * Stores one new row without looking for an existing row with the same ids. The result of
     * insert is not read, so a failed write is not reported to the caller.
     */
    public void insert(String user_id, String schedule_id, String alarm_id, String alarmTime, String type, String name, String date, String km, String reminder){
        if (mSqLite == null) {
            return;
        }
        ContentValues values = new ContentValues();
        
        values.put("sc_id", schedule_id);
        values.put("am_id", alarm_id);
        values.put("user_id", user_id);
        values.put("am_time", alarmTime);
        values.put("am_type", type);
        values.put("am_name", name);
        values.put("am_date", date);
        values.put("am_km", km);
        values.put("am_reminder",reminder);

        Debug.i("Insert alarm sc_id" + schedule_id + ", am_id " + alarm_id + "am_time " + alarmTime);
        mSqLite.insert(TBL_NAME, null, values);
    }
    
    /**
     * Removes every row that matches both the schedule and the user, so one call clears all alarms
     * of that schedule for that user.
     */
    public void delete(String schedule_id, String user_id){
        if(mSqLite == null) {
            return;
        }

        Debug.i("Delete alarm  sc_id " + schedule_id );
        mSqLite.delete(TBL_NAME, "sc_id = ? AND user_id = ?", new String[] { String.valueOf(schedule_id), String.valueOf(user_id) });
    }
    
    /**
     * Clears every alarm row of the user, whatever its schedule.
     */
    public void deleteAll(String user_id) {
        if (mSqLite == null)
            return;
        
        Debug.i("Delete schedule alarm user id " + user_id);
        mSqLite.delete(TBL_NAME, "user_id = ?", new String[] { String.valueOf(user_id) });
        
    }

}

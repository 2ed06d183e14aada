/*
 * Holds the SQLite handle that table helpers query; reload swaps it so later calls use the new
 * handle.
 */
package com.cymetec.android.database;

import android.database.sqlite.SQLiteDatabase;

public class Database {
    protected SQLiteDatabase mSqLite;
    public Database(SQLiteDatabase sqLite) {
        mSqLite = sqLite;
        
    }
    
    public void reload(SQLiteDatabase sqLite) {
        mSqLite = sqLite;
    }
    
}

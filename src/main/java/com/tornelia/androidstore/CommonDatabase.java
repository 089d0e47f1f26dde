/*
 * Keeps one status string in a one-column SQLite table on external storage. Every instance shares
 * one static connection that the first constructor opens, so callers can create instances freely.
 * insertstatus replaces the stored value and getDetails returns the table's rows.
 */
package com.tornelia.androidstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

public class CommonDatabase {

	private static final String DATABASE_NAME = Environment.getExternalStorageDirectory()+"/yamahastore/status";
	private static final String TABLE_NAME = "status";
	private static final String CREATE_TABLE_YAMAHA =
			"create table if not exists " + TABLE_NAME +" (status text);";
	/**
	 * Shared by all instances; a closed connection is reopened without running the create
	 * statement again, since the table already exists.
	 */
	private static SQLiteDatabase db=null;

	public CommonDatabase(Context ctx){
		if (db == null) {

			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,
					null);
			db.execSQL(CREATE_TABLE_YAMAHA);
		} else {
			if (!db.isOpen()) {
				db = ctx.openOrCreateDatabase(DATABASE_NAME,
						Context.MODE_PRIVATE, null);
			}

		}
	}
	
	public void startTrans()
    {
		db.beginTransaction();
    }
	
    /**
     * Marks the transaction opened by startTrans as successful and ends it, so everything done
     * since startTrans is committed together.
     */
    public void endTrans()
    {
    	
            try {
                db.setTransactionSuccessful();
            }
            catch (Exception e) {

            }
            finally {
                db.endTransaction();
                
            }
    }
	public Cursor getDetails(){
		return db.rawQuery("select * from "+TABLE_NAME, null);
	}

	public void insertstatus(String status){
		
		// Deleting first keeps at most one row, e.g. a later "new,123" overwrites any earlier
		// value.
		db.delete(TABLE_NAME, null, null);
		ContentValues tmp = new ContentValues();
		tmp.put("status",status);
  	  	db.insert(TABLE_NAME, null, tmp);

	}
}

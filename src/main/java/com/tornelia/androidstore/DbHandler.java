/*
 * Caches the store's app list in an SQLite table in the app's database area. The first constructor
 * opens the static connection and creates the table; later instances reuse it and reopen it if it
 * was closed. insertApk replaces the whole table with a list of ItemMaster values, and getDetails
 * returns every row. startTrans and endTrans can wrap insertApk so its delete and inserts commit
 * together.
 */
package com.tornelia.androidstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DbHandler {

	private static final String DATABASE_NAME = "yamaha_android_store_db";
	private static final String TABLE_NAME = "yamaha_android_store";
	private static final String CREATE_TABLE_YAMAHA =
			"create table if not exists " + TABLE_NAME +" (name text, path text not null, " +
			"ver text not null, vercode text, apkid text not null, icon text, date text);";
	/**
	 * One connection for the whole process, shared by every DbHandler.
	 */
	private static SQLiteDatabase db=null;

	public DbHandler(Context ctx){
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

	public void insertApk(ArrayList<ItemMaster> item){

		// Every call starts from an empty table, so an empty list leaves the table empty.
		db.delete(TABLE_NAME, null, null);
		for (int i = 0; i < item.size(); i++) {
			ContentValues tmp = new ContentValues();
			tmp.put("name",item.get(i).getName());
			tmp.put("path",item.get(i).getPath());
			tmp.put("ver",item.get(i).getVer());
			tmp.put("vercode",item.get(i).getVercode());
			tmp.put("apkid",item.get(i).getApkid());
			tmp.put("icon",item.get(i).getIcon());
			tmp.put("date",item.get(i).getDate());
			// path, ver and apkid are NOT NULL, so an item with null in any of them is not stored;
			// insert returns -1 rather than throwing.
			db.insert(TABLE_NAME, null, tmp);


		}

	}
}

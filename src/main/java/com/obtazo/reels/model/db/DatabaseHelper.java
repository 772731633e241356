/*
 * Opens the single app database and creates or upgrades its schema from an ordered array of
 * patches. The schema version passed to SQLiteOpenHelper is the patch count, so a fresh install
 * runs every patch and an upgrade runs only those from the old version up. init must be called
 * once with the Application before getInstance, copyDbToFs or deleteDb, since they all read the
 * static INSTANCE. The helpers also copy the database file to storage through FileHelper or delete
 * it, and build CREATE TABLE SQL from any DatabaseColumn array.
 */
package com.obtazo.reels.model.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obtazo.reels.utils.FileHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	public static final String DATABASE_NAME = "topten.db";

	private static class Patch {
		public void apply(SQLiteDatabase db) {

		}
	}
	
	/**
	 * Index i moves the schema from version i to i+1, so new patches must be appended; reordering
	 * or removing one would run the wrong steps on installed databases.
	 */
	private static final Patch[] PATCHES = new Patch[] {
		new Patch() {
			public void apply(SQLiteDatabase db) {
				db.execSQL(VideoDao
						.createTableSql());
			}
		} , 
		new Patch() {
			public void apply(SQLiteDatabase db) {
				db.execSQL(WatchRecordDao
						.createTableSql());
			}
		}
		,
		new Patch() {
			public void apply(SQLiteDatabase db) {
				db.execSQL(ViewRecordDao
						.createTableSql());
			}
		} ,
		
		new Patch() {
			public void apply(SQLiteDatabase db) {
				// Adds the DISABLED column, with existing rows defaulting to 0.
				db.execSQL("ALTER TABLE Video ADD COLUMN " +  VideoDao.Column.DISABLED.getName() +" NUMERIC DEFAULT 0"  );
			}
		} ,
		
		new Patch() {
			public void apply(SQLiteDatabase db) {
				db.execSQL(VideoDao
						.createTableASql());
				db.execSQL(VideoDao
						.createTableBSql());
				db.execSQL(VideoDao
						.createTableCSql());
				db.execSQL(VideoSourceDao
						.createTableSql());
			}
		} ,
		
		new Patch() {
			public void apply(SQLiteDatabase db) {
				db.execSQL(CollectDao.createTableSql());
			}
		} 
	};
	
	public static void copyDbToFs() {
		// Calling getWritableDatabase opens the database, creating or upgrading it, so the path
		// points at a current file.
		File in = new File(INSTANCE.getWritableDatabase().getPath());
		File out = FileHelper.getFile(DATABASE_NAME);
		try {
			FileUtils.copyFile(in, out);
			Log.d(TAG, "copyDbToFs:" + in + " => " +out);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteDb() {
		// deleteQuietly swallows errors and returns false on failure, which is only logged.
		boolean deleted = FileUtils.deleteQuietly(new File(INSTANCE.getWritableDatabase().getPath()));
		Log.d(TAG,"Db deleted:" + deleted);
	}

	/**
	 * Example: a table X with AbstractRecordDao columns gives CREATE TABLE IF NOT EXISTS
	 * X(W_TIMESTAMP NUMERIC,W_ID TEXT PRIMARY KEY); the comma is skipped after the last column.
	 */
	public static String getCreateTableSql(String name , DatabaseColumn[] columns) {
		StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
		sql.append(name);
		sql.append("(");
		for ( int i = 0 ; i  < columns.length ;i ++) {
			sql.append(columns[i].getName());
			sql.append(" ");
			sql.append(columns[i].getDbType());
			if ( i != columns.length - 1 ) {
				sql.append(",");
			}
		}
		sql.append(");");
		return sql.toString();
	}


	private static DatabaseHelper INSTANCE;

	/**
	 * The context argument is not used; the helper built in init supplies the database.
	 */
	public static SQLiteDatabase getInstance(Context context) {
		SQLiteDatabase database = INSTANCE.getWritableDatabase();
		return database;
	}

	public static void init(Application application) {
		INSTANCE = new DatabaseHelper(application);
	}

	public DatabaseHelper(Context context) {
		// With six patches the version is 6, so adding a patch raises it and triggers onUpgrade on
		// existing installs.
		super(context, DatabaseHelper.DATABASE_NAME, null , PATCHES.length);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for ( int i = 0 ; i < PATCHES.length ; i ++ ) {
			PATCHES[i].apply(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG , "onUpgrade:" + oldVersion + " => " + newVersion );
		// Example: upgrading from 3 to 6 applies patches 3, 4 and 5, the DISABLED column, the A,
		// B, C and source tables, and the Collage table.
		for ( int i = oldVersion ; i < newVersion ; i ++ ) {
			PATCHES[i].apply(db);
		}
	}

}

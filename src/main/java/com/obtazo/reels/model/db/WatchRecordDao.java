/*
 * A singleton that binds AbstractRecordDao to the WatchRecord table. Its schema matches
 * ViewRecord: a W_TIMESTAMP and a W_ID primary key, allowing one row per id.
 */
package com.obtazo.reels.model.db;

import android.content.Context;

public class WatchRecordDao extends AbstractRecordDao {

	public static final String TABLE_NAME = "WatchRecord";

	private static WatchRecordDao INSTANCE;

	public static String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(W_TIMESTAMP NUMERIC,W_ID TEXT PRIMARY KEY)";
	}

	public static synchronized WatchRecordDao getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new WatchRecordDao(context);
		}
		return INSTANCE;
	}

	private WatchRecordDao(Context context) {
		super(context);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}

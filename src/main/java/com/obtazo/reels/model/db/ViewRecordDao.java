/*
 * A singleton that binds AbstractRecordDao to the ViewRecord table, whose rows hold a W_TIMESTAMP
 * and a W_ID primary key, so each id appears at most once.
 */
package com.obtazo.reels.model.db;

import android.content.Context;

public class ViewRecordDao extends AbstractRecordDao {

	public static final String TABLE_NAME = "ViewRecord";

	private static ViewRecordDao INSTANCE;

	public static String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(W_TIMESTAMP NUMERIC,W_ID TEXT PRIMARY KEY)";
	}

	public static synchronized ViewRecordDao getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ViewRecordDao(context);
		}
		return INSTANCE;
	}

	private ViewRecordDao(Context context) {
		super(context);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}

/*
 * Keeps one source string per date in the VideoSource table, with the date as primary key. Unlike
 * VideoDao, calls run directly on the caller's thread against the SQLiteDatabase obtained from
 * DatabaseHelper. saveVideoSource acts as an upsert: it reads every stored date, then either
 * updates the row for an existing date or inserts a new one. The Source strings are the values
 * VideoDao.getTableNameBySource matches to pick a video table.
 */
package com.obtazo.reels.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoSourceDao {

	/**
	 * Column names are prefixed "W_", so DATE becomes W_DATE, with selection "W_DATE = ? ".
	 */
	public enum Column implements DatabaseColumn {
		DATE("NUMERIC PRIMARY KEY"), SOURCE("TEXT");

		private final String dbType;

		Column(String dbType) {
			this.dbType = dbType;
		}

		@Override
		public String getAscOrder() {
			return getName() + " ASC ";
		}

		@Override
		public final String getDbType() {
			return dbType;
		}

		@Override
		public String getDescOrder() {
			return getName() + " DESC ";
		}

		@Override
		public String getName() {
			return "W_" + name();
		}

		@Override
		public String getSelection() {
			return getName() + " = ? ";
		}

        public static String[] getProjection() {
            Column[] columns = Column.values();
            String[] projections = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                projections[i] = columns[i].getName();
            }
            return projections;
        }
	}

	/**
	 * DEFAULT carries "NONE", which matches none of A, B or C and so maps to the legacy Video
	 * table in VideoDao.
	 */
	public enum Source {
		DEFAULT("NONE"), A("A"), B("B"), C("C");

		String source;

		private Source(String source) {
			this.source = source;
		}

		public String getSource() {
			return source;
		}

	}

	public static final String TABLE_NAME = "VideoSource";

	/**
	 * Builds "CREATE TABLE IF NOT EXISTS VideoSource(W_DATE NUMERIC PRIMARY KEY, W_SOURCE TEXT)".
	 */
	public static String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + Column.DATE.getName() + " " + Column.DATE.getDbType() + ", " + Column.SOURCE
				.getName() + " " + Column.SOURCE.getDbType() + ")";
	}

	private static VideoSourceDao INSTANCE;

	public static synchronized VideoSourceDao getInstance(Context context) {
		if (INSTANCE == null) {
			// The SQLiteDatabase is fetched once and held in a final field for every later call.
			INSTANCE = new VideoSourceDao(DatabaseHelper.getInstance(context));
		}
		return INSTANCE;
	}

	private final SQLiteDatabase database;

	private VideoSourceDao(SQLiteDatabase database) {
		this.database = database;
	}

	public int deleteAll() {
		return database.delete(TABLE_NAME, "1", null);
	}

	/**
	 * With CONFLICT_IGNORE, inserting an existing date yields -1 and false. saveVideoSource checks
	 * for the date first and sends that case to update.
	 */
	private boolean insert(int date, String source) {
		ContentValues values = new ContentValues();
		values.put(Column.DATE.getName(), date);
		values.put(Column.SOURCE.getName(), source);
		return database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	private Set<Integer> listAll() {
		Cursor cursor = database.query(TABLE_NAME, new String[]{Column.DATE.getName()}, null, null, null, null,
				null, null);
		Set<Integer> videoSourceDates = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				videoSourceDates.add(cursor.getInt(cursor.getColumnIndexOrThrow(Column.DATE.getName())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return videoSourceDates;
	}

	/**
	 * Returns distinct dates, newest first, up to limit. A read error is logged and the dates read
	 * so far are returned.
	 */
	public List<Integer> listDates(int limit) {
		List<Integer> results = new ArrayList<Integer>();
		Cursor cursor = database.query(TABLE_NAME, new String[]{Column.DATE.getName()}, null, null, Column.DATE
				.getName(), null, Column.DATE.getDescOrder(), String.valueOf(limit));
		try {
			while (cursor.moveToNext()) {
				results.add(cursor.getInt(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return results;
	}

	/**
	 * Returns whether a row was written. For example, saving date d with "B" replaces the source
	 * when d exists and adds a row otherwise.
	 */
	public boolean saveVideoSource(int date, String source) {
		Set<Integer> allDates = listAll();
		if (allDates.contains(date)) {
			return update(date, source);
		} else {
			return insert(date, source);
		}
	}

	private boolean update(int date, String source) {
		ContentValues values = new ContentValues();
		values.put(Column.SOURCE.getName(), source);
		int rowsAffected = database.update(TABLE_NAME, values, Column.DATE.getSelection(), new
				String[]{String.valueOf(date)});
		return rowsAffected > 0;
	}
}

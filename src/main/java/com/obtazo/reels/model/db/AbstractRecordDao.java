/*
 * Provides an abstract DAO over a table of record ids with insert timestamps; subclasses supply
 * only the table name. Each operation is wrapped as a DbOperation and passed to BaseDao.execute,
 * so it runs off the caller's thread and its result arrives through an IFuture. Column supplies
 * the column names, which are prefixed with W_, along with their SQL types and order and selection
 * fragments.
 */
package com.obtazo.reels.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.future.IFuture;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractRecordDao extends BaseDao {

	public enum Column implements DatabaseColumn {
		/**
		 * ID is the primary key, which is what lets add ignore repeated ids.
		 */
		TIMESTAMP("NUMERIC") , ID("TEXT PRIMARY KEY");

		private final String dbType;
		Column(String dbType) {
			this.dbType = dbType;
		}

		@Override
		public final String getDbType() {
			return dbType;
		}
		@Override
		public String getName() {
			return "W_" + name();
		}

		@Override
		public String getAscOrder() {
			return getName() + " ASC ";
		}

		@Override
		public String getDescOrder() {
			return getName() + " DESC ";
		}

		@Override
		public String getSelection() {
			return getName() + " = ? ";
		}
		public static String[] getProjection() {
			Column[] columns = Column.values();
			String[] projections = new String[columns.length];
			for ( int i = 0 ; i < columns.length ;i ++) {
				projections[i] = columns[i].getName();
			}
			return projections;
		}

	}
	abstract public String getTableName();
	AbstractRecordDao(Context context) {
		super(context);
	}
	public IFuture<Boolean> add(final String id) {
		IFuture<Boolean> f = execute(new DbOperation<Boolean>() {

			@Override
			public Boolean run(SQLiteDatabase db) {
				ContentValues values = new ContentValues();
				values.put(Column.TIMESTAMP.getName(), System.currentTimeMillis());
				values.put(Column.ID.getName(), id);
				// With CONFLICT_IGNORE, an id already present makes insert return -1, so the
				// future yields false and the old timestamp stays.
				long rowId = db.insertWithOnConflict(getTableName(), null,
						values, SQLiteDatabase.CONFLICT_IGNORE);
				boolean inserted = rowId != -1;

				return inserted;

			}
		});
		return f;
	}
	public IFuture<Integer> deleteAll() {
		IFuture<Integer> f = execute(new DbOperation<Integer>() {

			@Override
			public Integer run(SQLiteDatabase database) {
				// Passing "1" as the where clause deletes every row while still returning the
				// number removed.
				int count = database.delete(getTableName(), "1", null);
				return count;
			}

		});
		return f;
	}
	public IFuture<Set<String>> listAll() {
		IFuture<Set<String>> f = execute(new DbOperation<Set<String>>() {

			@Override
			public Set<String> run(SQLiteDatabase database) {
				// Only the 300 newest ids by timestamp are read; older rows remain in the table
				// but are left out.
				Cursor cursor = database.query(getTableName(), new String[]{Column.
						ID.getName()}, null, null, null, null, Column.TIMESTAMP.getDescOrder(), String.valueOf(300));
				// Returned as a HashSet, so the newest-first order of the query is not kept.
				Set<String> recordIds = new HashSet<String>();
				
				try {	
				while ( cursor.moveToNext() ) {
					recordIds.add(cursor.getString(cursor.getColumnIndexOrThrow(Column.ID.getName())));
				}
				}catch ( Exception e) {
					e.printStackTrace();
				} finally {
				cursor.close();
				}
				return recordIds;
			}

		});
		return f;
	}
}

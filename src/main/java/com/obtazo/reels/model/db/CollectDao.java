/*
 * Stores collected videos in the Collage table, with each video kept as JSON alongside its id, a
 * date int and the time it was collected. A synchronized lazy singleton holds the one instance,
 * and each query or write runs as a DbOperation through BaseDao.execute, resolving an IFuture.
 * listAll decodes each row's JSON back into a ReelsVideo and wraps it with its date as a
 * ReelsCollectVideo, newest collection first.
 */
package com.obtazo.reels.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.future.IFuture;
import com.obtazo.reels.model.video.ReelsCollectVideo;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.SimpleJsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectDao extends BaseDao {
	public static final String TABLE_NAME = "Collage";

	public static String createTableSql() {
		// Yields, for example, CREATE TABLE IF NOT EXISTS Collage (W_DATE NUMERIC, W_ID TEXT
		// PRIMARY KEY, W_JSON TEXT, W_COLLAGE_TIME NUMERIC).
		return String.format("CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s, %s %s, %s %s)", TABLE_NAME, 
				Column.DATE.getName(), Column.DATE.dbType, 
				Column.ID.getName(), Column.ID.dbType, 
				Column.JSON.getName(), Column.JSON.dbType, 
				Column.COLLAGE_TIME.getName(), Column.COLLAGE_TIME.dbType);
	}

	public static enum Column implements DatabaseColumn {
		DATE("NUMERIC"), ID("TEXT PRIMARY KEY"),COLLAGE_TIME("NUMERIC"),JSON("TEXT");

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
			for (int i = 0; i < columns.length; i++) {
				projections[i] = columns[i].getName();
			}
			return projections;
		}
	}

	/**
	 * Holds the context from the first getInstance call; later calls return it whatever context
	 * they pass.
	 */
	private static CollectDao INSTANCE;

	public synchronized static CollectDao getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new CollectDao(context);
		}
		return INSTANCE;
	}

	private CollectDao(Context context) {
		super(context);
	}

	public IFuture<Void> deleteAll() {
		IFuture<Void> f = execute(new DbOperation<Void>() {

			@Override
			public Void run(SQLiteDatabase database) {
				// The "1" where clause removes every row.
				database.delete(TABLE_NAME, "1", null);
				return null;

			}
		});
		return f;
	}

	
	public IFuture<Boolean> insert(final ReelsVideo reelsVideo , final int date, final long insertTime) {
		IFuture<Boolean> f = execute(new DbOperation<Boolean>() {

			@Override
			public Boolean run(SQLiteDatabase database) {
				SimpleJsonMapper mapper =
						SimpleJsonMapper.getInstance();
				ContentValues values = new ContentValues();
				values.put(Column.DATE.getName(), date);
				values.put(Column.ID.getName(), reelsVideo.getId());
				values.put(Column.JSON.getName(), mapper.encode(reelsVideo));
				values.put(Column.COLLAGE_TIME.getName(), insertTime);
				
				// A video id already stored is ignored, so the future yields false and the first
				// stored copy and time are kept.
				long rowId = database.insertWithOnConflict(CollectDao.TABLE_NAME, null, values,
						SQLiteDatabase.CONFLICT_IGNORE);

				boolean inserted = rowId != -1;
				return inserted;

			}
		});
		return f;
	}

	public IFuture<List<ReelsCollectVideo>> listAll() {
		IFuture<List<ReelsCollectVideo>> f = execute(new DbOperation<List<ReelsCollectVideo>>() {

			@Override
			public List<ReelsCollectVideo> run(SQLiteDatabase database) {
				// Newest first by collection time; all columns are read because mapping needs both
				// the JSON and the date.
				Cursor c = database.query(TABLE_NAME, null, null, null, null, null,Column.COLLAGE_TIME.getDescOrder());
				try {
					// An empty table gives an immutable empty list rather than a new ArrayList.
					if (c.getCount() > 0) {
						return mapping(c);
					} else {
						return Collections.emptyList();
					}
				} finally {
					c.close();
				}
			}

		});
		return f;
	}

	public IFuture<Set<String>> listAllVideoIds() {
		IFuture<Set<String>> f = execute(new DbOperation<Set<String>>() {

			@Override
			public Set<String> run(SQLiteDatabase database) {
				Cursor c = database.query(TABLE_NAME,  new String[]{Column
						.ID.getName()}, null, null, null, null, null );
				Set<String> videoIds = new HashSet<String>();
				try {
					while ( c.moveToNext()) {
						videoIds.add(c.getString(c.getColumnIndexOrThrow(Column.ID.getName())));
					}				} finally {
					c.close();
				}
				return videoIds;
			}

		});
		return f;
	}
	
	/**
	 * Starts from the cursor's current position, so it expects an unread cursor; a row whose JSON
	 * fails to decode is printed and skipped, so the list can be shorter than the row count.
	 */
	private  List<ReelsCollectVideo>  mapping(Cursor c) {
		SimpleJsonMapper mapper =
				SimpleJsonMapper.getInstance();
		List<ReelsCollectVideo> videos = new ArrayList<ReelsCollectVideo>();
		while (c.moveToNext()) {
			try {
				ReelsVideo decodeVideo = mapper.decode(
						c.getString(c.getColumnIndexOrThrow(Column.JSON
								.getName())), ReelsVideo.class);
				int date = c.getInt(c.getColumnIndexOrThrow(Column.DATE.getName()));
				ReelsCollectVideo collectVideo = new ReelsCollectVideo(decodeVideo, date);
				videos.add(collectVideo);
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		return videos;
	}

	public IFuture<Boolean> removeVideoWithId(final String id) {
		IFuture<Boolean> f = execute(new DbOperation<Boolean>() {

			@Override
			public Boolean run(SQLiteDatabase database) {
				// Matches on the primary key, so at most one row goes and the future yields true
				// only if a row was removed.
				int count = database.delete(TABLE_NAME, Column.ID.getSelection(), new String[]{id});
				return count > 0;
			}
		});
		return f;
	}

}

/*
 * Stores fetched ReelsVideo records as JSON rows in four tables of the same shape: a legacy Video
 * table plus VideoA, VideoB and VideoC, picked per source string by getTableNameBySource. Public
 * reads and writes wrap their SQL in a DbOperation and pass it to the inherited execute, which
 * returns an IFuture. The private helpers build DbOperations that saveVideos runs inline on the
 * database it was given. Saving first reads the stored ids, then inserts new videos under a date
 * derived from approval time and the notify time kept in Pref. List calls decode the JSON back
 * through mapping.
 */
package com.obtazo.reels.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.future.IFuture;
import com.obtazo.reels.model.video.ReelsVideo;
import com.obtazo.reels.utils.Pref;
import com.obtazo.reels.utils.SimpleJsonMapper;
import com.obtazo.reels.utils.ui.ReelsUis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoDao extends BaseDao {

	/**
	 * Table columns. Each SQL name is the constant prefixed with "V_", so ID becomes V_ID, and
	 * getSelection yields "V_ID = ? " for binding one argument.
	 */
	public enum Column implements DatabaseColumn {
		DATE("NUMERIC"), ID("TEXT PRIMARY KEY"), SCORE("NUMERIC"), JSON("TEXT"), DISABLED("NUMERIC");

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
			return "V_" + name();
		}

		@Override
		public String getSelection() {
			return getName() + " = ? ";
		}

        /**
         * Returns all column names in declaration order: V_DATE, V_ID, V_SCORE, V_JSON,
         * V_DISABLED.
         */
        public static String[] getProjection() {
            Column[] columns = Column.values();
            String[] projections = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                projections[i] = columns[i].getName();
            }
            return projections;
        }
	}

	private static final String TAG = VideoDao.class.getSimpleName();

	public static final String TABLE_NAME = "Video";

	public static final String TABLE_NAME_A = "VideoA";

	public static final String TABLE_NAME_B = "VideoB";

	public static final String TABLE_NAME_C = "VideoC";


	public static final int RELATIVE_VIDEO_QUERY_LIMIT = 30;

	/**
	 * Serves as the page size for listUnWatchedVideos and, negated, as the age in days past which
	 * deleteExpiredVideos removes rows.
	 */
	public static final int DATE_LIMIT = 30;

	public static final int MAX_NEW_VIDEOS_PER_DAY = 10;

	/**
	 * Added as days to today's Calendar, so -30 moves the cutoff 30 days back.
	 */
	private static final int EXPIRED_DURATION = -DATE_LIMIT;

	/**
	 * saveVideos skips videos whose duration in minutes is 10 or more.
	 */
	private static final int MAX_DURATION_IN_MINUTE = 10;

	/**
	 * Created lazily under the class lock in getInstance; the first Context passed is the one
	 * used.
	 */
	private static VideoDao INSTANCE;

	/**
	 * Builds "CREATE TABLE IF NOT EXISTS VideoA(V_DATE NUMERIC,V_ID TEXT PRIMARY KEY,V_SCORE
	 * NUMERIC,V_JSON TEXT, V_DISABLED NUMERIC DEFAULT 0)". DISABLED is skipped in the loop so it
	 * can be appended last with a default of 0, which makes new rows enabled.
	 */
	public static String createTableASql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_A);
		sql.append("(");
		int i = 0;
		for (Column c : Column.values()) {
			if (c == Column.DISABLED) {
				continue;
			}
			// A comma goes before every column except the first.
			if (i++ != 0) {
				sql.append(",");
			}
			sql.append(c.getName()).append(" ").append(c.getDbType());
		}
		sql.append(", ").append(Column.DISABLED.getName()).append(" ").append(Column.DISABLED.getDbType())
				.append(" DEFAULT 0");
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Same schema as VideoA, under the name VideoB.
	 */
	public static String createTableBSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_B);
		sql.append("(");
		int i = 0;
		for (Column c : Column.values()) {
			if (c == Column.DISABLED) {
				continue;
			}
			if (i++ != 0) {
				sql.append(",");
			}
			sql.append(c.getName()).append(" ").append(c.getDbType());
		}
		sql.append(", ").append(Column.DISABLED.getName()).append(" ").append(Column.DISABLED.getDbType())
				.append(" DEFAULT 0");
		sql.append(")");
		return sql.toString();
	}

	// The legacy table has no disabled column
	public static String createTableSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME);
		sql.append("(");
		int i = 0;
		for (Column c : Column.values()) {
			if (c == Column.DISABLED) {
				continue;
			}
			if (i++ != 0) {
				sql.append(",");
			}
			sql.append(c.getName()).append(" ").append(c.getDbType());
		}
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Same schema as VideoA, under the name VideoC.
	 */
	public static String createTableCSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_C);
		sql.append("(");
		int i = 0;
		for (Column c : Column.values()) {
			if (c == Column.DISABLED) {
				continue;
			}
			if (i++ != 0) {
				sql.append(",");
			}
			sql.append(c.getName()).append(" ").append(c.getDbType());
		}
		sql.append(", ").append(Column.DISABLED.getName()).append(" ").append(Column.DISABLED.getDbType())
				.append(" DEFAULT 0");
		sql.append(")");
		return sql.toString();
	}

	public static synchronized VideoDao getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new VideoDao(context);
		}
		return INSTANCE;
	}

	private VideoDao(Context context) {
		super(context);
	}

	/**
	 * Inserts one row with CONFLICT_IGNORE. If the video's ID is already in the table, the row is
	 * left as it was, insertWithOnConflict returns -1 and the result is false. DISABLED is not
	 * set, so the table default applies.
	 */
	private DbOperation<Boolean> createInsertVideoOperation(final ReelsVideo video, final int date, final String tableName) {
		return new DbOperation<Boolean>() {
			@Override
			public Boolean run(SQLiteDatabase database) {
				SimpleJsonMapper mapper = SimpleJsonMapper.getInstance();
				ContentValues values = new ContentValues();
				values.put(Column.DATE.getName(), date);
				values.put(Column.ID.getName(), video.getId());
				values.put(Column.SCORE.getName(), video.getScore());
				values.put(Column.JSON.getName(), mapper.encode(video));
				return database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
			}
		};
	}

	/**
	 * Reads only the ID column of every row into a set. An error while reading is logged, and the
	 * ids gathered so far are returned.
	 */
	private DbOperation<Set<String>> createListAllVideoIds(final String tableName) {
		return new DbOperation<Set<String>>() {
			@Override
			public Set<String> run(SQLiteDatabase database) {
				Cursor cursor = database.query(tableName, new String[]{Column.ID.getName()}, null, null, null, null,
						null);
				Set<String> videoIds = new HashSet<String>();
				try {
					while (cursor.moveToNext()) {
						String s = cursor.getString(cursor.getColumnIndexOrThrow(Column.ID.getName()));
						videoIds.add(s);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
				return videoIds;
			}
		};
	}

	/**
	 * The "1" where clause matches every row in each of the four tables. The result is always 0,
	 * not the number of rows deleted.
	 */
	public IFuture<Integer> deleteAll() {
		return execute(new DbOperation<Integer>() {
			@Override
			public Integer run(SQLiteDatabase database) {
				database.delete(TABLE_NAME, "1", null);
				database.delete(TABLE_NAME_A, "1", null);
				database.delete(TABLE_NAME_B, "1", null);
				database.delete(TABLE_NAME_C, "1", null);
				return 0;
			}
		});
	}

	public IFuture<Integer> deleteAllByDate(final int date) {
		return execute(new DbOperation<Integer>() {
			@Override
			public Integer run(SQLiteDatabase database) {
				int deletedTableCount = 0;

				// Each delete returns its row count, so the sum is the total number of rows
				// removed for that date across all four tables, not a count of tables.
				deletedTableCount += database.delete(TABLE_NAME, Column.DATE.getSelection(), new String[]{String.valueOf(date)});
				deletedTableCount += database.delete(TABLE_NAME_A, Column.DATE.getSelection(), new String[]{String.valueOf(date)});
				deletedTableCount += database.delete(TABLE_NAME_B, Column.DATE.getSelection(), new String[]{String.valueOf(date)});
				deletedTableCount += database.delete(TABLE_NAME_C, Column.DATE.getSelection(), new String[]{String.valueOf(date)});

				return deletedTableCount;
			}
		});
	}

	/**
	 * Prunes only the legacy Video table. Rows dated earlier than the date 30 days before now are
	 * removed, and their count is returned.
	 */
	public IFuture<Integer> deleteExpiredVideos() {
		return execute(new DbOperation<Integer>() {
			@Override
			public Integer run(SQLiteDatabase database) {
				Calendar oldDateInstance = Calendar.getInstance();
				oldDateInstance.add(Calendar.DATE, EXPIRED_DURATION);
				// ReelsUis.getDate turns the shifted Calendar into an int, which the query
				// compares against V_DATE.
				int expiredDate = ReelsUis.getDate(oldDateInstance);
				return database.delete(TABLE_NAME, Column.DATE.getName() + " < ? ", new String[]{String.valueOf
                        (expiredDate)});
			}
		});
	}

	/**
	 * Sets V_DISABLED to true, which SQLite stores as 1, on each matching id in the source's
	 * table. Ids not present add 0 to the returned total. listVideos and getVideoCountForDate then
	 * leave these rows out, since both require V_DISABLED = 0.
	 */
	public IFuture<Integer> disableVideos(final Collection<String> videoIds, final String source) {
		return execute(new DbOperation<Integer>() {
			@Override
			public Integer run(SQLiteDatabase database) {
				String tableName = getTableNameBySource(source);
				ContentValues values = new ContentValues();
				values.put(Column.DISABLED.getName(), true);
				int rowsAffected = 0;
				for (String videoId : videoIds) {
					rowsAffected += database.update(tableName, values, Column.ID.getSelection(), new
							String[]{videoId});
				}
				return rowsAffected;
			}
		});
	}


    /**
     * Looks up the stored date of one video. When no row matches, moveToFirst fails and getInt
     * throws; the exception is logged and the value of the no-argument ReelsUis.getDate() is
     * returned instead.
     */
    public IFuture<Integer> findDateFromVideoId(final String id, final String source) {
        return execute(new DbOperation<Integer>() {
            @Override
            public Integer run(SQLiteDatabase database) {
                String tableName = getTableNameBySource(source);
                Cursor cursor = database.query(tableName, new String[]{Column.DATE.getName()}, Column.ID.getSelection(), new
                        String[]{id}, null, null, null);
                try {
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
                return ReelsUis.getDate();
            }
        });
    }

	/**
	 * Maps source "A", "B" and "C" to VideoA, VideoB and VideoC. Any other value, including "NONE"
	 * and null, falls to the legacy Video table, because equals is called on the constants with
	 * the argument.
	 */
	public String getTableNameBySource(String source) {
		return VideoSourceDao.Source.A.getSource().equals(source) ? TABLE_NAME_A : (VideoSourceDao.Source.B
				.getSource().equals(source) ? TABLE_NAME_B : (VideoSourceDao.Source.C.getSource().equals(source) ?
				TABLE_NAME_C : TABLE_NAME));
	}

	/**
	 * Counts the enabled rows for one date by fetching them and reading the cursor size. The date
	 * is bound as a string argument.
	 */
	public IFuture<Integer> getVideoCountForDate(final int date, final String tableName) {
		return execute(new DbOperation<Integer>() {
			@Override
			public Integer run(SQLiteDatabase database) {
				Cursor cursor = database.query(tableName, null, Column.DATE.getSelection() + " AND " + Column
								.DISABLED.getSelection(), new String[]{String.valueOf(date), String.valueOf(0)},
						null, null, null);

				try {
					return cursor.getCount();
				} finally {
					cursor.close();
				}
			}
		});
	}

	/**
	 * Grouping by V_DATE makes each date appear once; results are ordered newest first and capped
	 * at limit. For example, stored dates d3, d3, d2, d1 with limit 2 give [d3, d2]. On a read
	 * error the partial list is dropped and an empty list returned.
	 */
	public IFuture<List<Integer>> listDatesWithSource(final String source, final int limit) {
		return execute(new DbOperation<List<Integer>>() {
			@Override
			public List<Integer> run(SQLiteDatabase database) {
				String tableName = getTableNameBySource(source);
				Cursor cursor = database.query(tableName, new String[]{Column.DATE.getName()}, null, null, Column
						.DATE.getName(), null, Column.DATE.getDescOrder(), String.valueOf(limit));
				try {
					List<Integer> results = new ArrayList<Integer>();
					while (cursor.moveToNext()) {
						results.add(cursor.getInt(0));
					}
					return results;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
				return Collections.emptyList();
			}
		});
	}

	/**
	 * Each watched id is wrapped in single quotes by sqlEscapeString, with embedded quotes
	 * doubled, before being joined into the NOT IN list. Iterating a CopyOnWriteArrayList walks a
	 * snapshot, so additions made during the loop do not disturb it.
	 */
	public IFuture<List<ReelsVideo>> listUnWatchedVideos(final CopyOnWriteArrayList<String> watchedIds, final String source, final int offset) {
		return execute(new DbOperation<List<ReelsVideo>>() {
			@Override
			public List<ReelsVideo> run(SQLiteDatabase database) {

				List<String> idStrings = new ArrayList<String>();
				for (String string : watchedIds) {
					idStrings.add(DatabaseUtils.sqlEscapeString(string));
				}

				String notIn = TextUtils.join(",", idStrings);
				String tableName = getTableNameBySource(source);
				// The limit string "offset,30" is SQLite's skip-then-take form. For example,
				// offset 30 returns the 31st to 60th rows by date, newest first.
				Cursor cursor = database.query(tableName, null, Column.ID.getName() + " NOT IN " + "(" + notIn + ") ", null, null, null, Column.DATE
						.getName() + " DESC", offset + "," + DATE_LIMIT);
				try {
					return mapping(cursor);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
				return Collections.emptyList();

			}
		});
	}

	/**
	 * Returns every enabled video for the given date in its source's table. A decode or read
	 * failure yields an empty list.
	 */
	public IFuture<List<ReelsVideo>> listVideos(final int date, final String source) {
		return execute(new DbOperation<List<ReelsVideo>>() {
			@Override
			public List<ReelsVideo> run(SQLiteDatabase database) {
				String tableName = getTableNameBySource(source);
				Cursor cursor = database.query(tableName, null, Column.DATE.getSelection() + " AND " + Column
								.DISABLED.getSelection(), new String[]{String.valueOf(date), String.valueOf(0)},
						null, null, null);
				try {
					return mapping(cursor);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
				return Collections.emptyList();
			}
		});
	}

	/**
	 * Decodes V_JSON of each remaining cursor row into a ReelsVideo. An IOException from any row
	 * abandons the whole batch and propagates to the caller, whose catch returns an empty list.
	 * The cursor is left open for the caller to close.
	 */
	private List<ReelsVideo> mapping(Cursor cursor) throws IOException {
		SimpleJsonMapper mapper = SimpleJsonMapper.getInstance();
		List<ReelsVideo> videos = new ArrayList<ReelsVideo>();
		while (cursor.moveToNext()) {
			String json = cursor.getString(cursor.getColumnIndexOrThrow(Column.JSON.getName()));
			ReelsVideo decodeVideo = mapper.decode(json, ReelsVideo.class);
			videos.add(decodeVideo);
		}
		return videos;
	}

	/**
	 * Resolves the table and reads the notify hour and minute from Pref on the calling thread,
	 * then delegates to the overload that does the work.
	 */
	public IFuture<Integer> saveVideos(final List<ReelsVideo> videos, final int date, final String videoSource) {
		final String tableName = getTableNameBySource(videoSource);
		final int notifyHour = Pref.getInstance().notifyHour.get();
		final int notifyMinute = Pref.getInstance().notifyMinute.get();
		return saveVideos(videos, videoSource, tableName, notifyHour, notifyMinute);
	}

	public IFuture<Integer> saveVideos(final List<ReelsVideo> videos, final String videoSource, final String tableName,
									   final int notifyHour, final int notifyMinute) {
		return execute(new DbOperation<Integer>() {
			@Override
			public Integer run(SQLiteDatabase database) {
				// The id set is loaded once before the loop and not updated. A repeated id within
				// videos therefore reaches the insert, where CONFLICT_IGNORE drops it and it is
				// not counted.
				Set<String> allVideoIds = createListAllVideoIds(tableName).run(database);
				int insertedRows = 0;
				int skipped = 0;
				for (ReelsVideo video : videos) {
					// stop at the first video that is already stored
					if (allVideoIds.contains(video.getId())) {
						Log.d(TAG, "match first same video " + video.getId() + ", skip save video");
						// Returns -1 instead of a count, even when earlier videos in this call
						// were inserted. For example, [new1, twelve-minute video, new2, stored]
						// inserts new1 and new2, skips the long one, then returns -1. Without the
						// stored one at the end, the same list returns 2.
						return -1;
					}

					if (video.getDurationInMins() >= MAX_DURATION_IN_MINUTE) {
						skipped++;
						Log.d(TAG, video.getId() + " skipped because duration is longer" +
								" than " + MAX_DURATION_IN_MINUTE + "m: " + video.getDurationString());
						continue;
					}

					long approvedTime = video.getApprovedTime();
					// The stored date comes from the approval time combined with the notify hour
					// and minute.
					int date = ReelsUis.dateFromApproveTime(approvedTime, notifyHour, notifyMinute);

					boolean r = createInsertVideoOperation(video, date, tableName).run(database);
					insertedRows += r ? 1 : 0;
				}

				Log.d(TAG, "updatedRows:0 insertedRows:" + insertedRows + " skipped:" +
						skipped);
				return insertedRows;
			}
		});
	}
}

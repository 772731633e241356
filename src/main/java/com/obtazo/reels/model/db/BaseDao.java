/*
 * Runs database work for every DAO on one static single-thread executor, so operations from all
 * DAOs run one at a time in submission order. execute hands each DbOperation the writable database
 * from DatabaseHelper and reports its result or RuntimeException through a Completer, returning
 * the completer's future at once.
 */
package com.obtazo.reels.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseDao {
	public interface DbOperation<T> {
		T run(SQLiteDatabase db);
	}
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private final Context context;
	

	public BaseDao(Context context) {
		this.context = context;
	}
	
	protected <T> IFuture<T>  execute(final DbOperation<T> db) {
		final Completer<T> completer = Futures.createCompleter();
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				// Fetched on the worker thread, so DatabaseHelper.init must have run before any
				// operation is submitted.
				final SQLiteDatabase database = DatabaseHelper.getInstance(context);
				T result = null;
				try {
					result = db.run(database);
				} catch ( RuntimeException e) {
					// The error completes the future and the early return keeps complete from also
					// being called.
					completer.completeError(e);
					return ;
				}
				completer.complete(result);				
			}
		});
		return completer.getFuture();
	}
}

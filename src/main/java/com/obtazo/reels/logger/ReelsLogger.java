/*
 * Keeps one named logger per name in a static map, and each log call writes the message both to a
 * FileLogger of the same name and to Logcat at debug level.
 */
package com.obtazo.reels.logger;

import android.util.Log;

import com.obtazo.reels.utils.FileLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * to support FileLogger
 *
 */
public class ReelsLogger {

	private static final Map<String, ReelsLogger> instances = new HashMap<String, ReelsLogger>();
	
	private final String tag;
	
	public FileLogger fileLogger;
	
	/**
	 * A name's first request creates and stores the logger; later requests return that same
	 * instance.
	 */
	public static ReelsLogger getLogger(String name) {
		if ( !instances.containsKey(name)) {
			instances.put(name, new ReelsLogger(name));
		}
		return instances.get(name);
	}
	
	public ReelsLogger(String name) {
		this.tag = name;
		fileLogger = FileLogger.getLogger(name);
	}
	
	public void log(String log) {
		fileLogger.log(log);
		Log.d(tag, log);
	}

}

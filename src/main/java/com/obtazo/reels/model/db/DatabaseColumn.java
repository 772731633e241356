/*
 * Column contract used by DAO enums to build table, ordering and selection SQL.
 */
package com.obtazo.reels.model.db;

public interface DatabaseColumn {

	public abstract String getDbType();

	public abstract String getName();

	public abstract String getAscOrder();

	public abstract String getDescOrder();

	public abstract String getSelection();

}

/*
 * Database file name and schema version given to SQLiteAssetHelper.
 */
package it.bridavel.android.bridavel.business.persistence.db;

public interface DBAdapter {
	public static final String DATABASE_NAME = "bridavel.db";
	public static final int DATABASE_VERSION = 1;
}

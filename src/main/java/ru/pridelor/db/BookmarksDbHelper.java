/*
 * Opens the bookmarks SQLite database that ships as an app asset, kept in the app's system
 * directory; the forced upgrade to version 2 replaces an older copy with the asset rather than
 * migrating it.
 */
package ru.pridelor.db;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import ru.pridelor.prefs.AppPreferences;

public class BookmarksDbHelper extends SQLiteAssetHelper {
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "bookmarks";
	
	public BookmarksDbHelper(Context context) {
		super(context, DATABASE_NAME, AppPreferences.System.getSystemDir(), null, DATABASE_VERSION);
		setForcedUpgrade(DATABASE_VERSION);
	}
}

/*
 * Reads and writes rows of the Bookmarks table through BookmarksDbHelper, opening a new helper on
 * the application instance for every call. Add and delete close the database in finally blocks, so
 * a failed statement still releases it. The query leaves the database open for the cursor it
 * returns.
 */
package ru.pridelor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.IOException;

import ru.pridelor.App;

public class BookmarksTable {

	public static final String TABLE_NAME = "Bookmarks";
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_URL = "url";

	public static void addBookmark(String title, String text, String url) throws IOException {
		SQLiteDatabase db = null;
		try {
			BookmarksDbHelper helper = new BookmarksDbHelper(App.getInstance());
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// The title argument is stored in the text column and the text argument in the
			// description column.
			values.put(COLUMN_TEXT, title);
			values.put(COLUMN_DESCRIPTION, text);
			values.put(COLUMN_URL, url);
			// insertOrThrow raises an SQLException on a failed insert instead of returning -1, so
			// callers see the failure.
			db.insertOrThrow(TABLE_NAME, null, values);
		} finally {
			if (db != null) db.close();
		}
	}

	public static void deleteBookmark(String id) throws IOException {
		SQLiteDatabase db = null;
		try {
			BookmarksDbHelper helper = new BookmarksDbHelper(App.getInstance());
			db = helper.getWritableDatabase();
			// The id is bound as a selection argument; an id that matches no row deletes nothing
			// and raises no error.
			db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{id});
		} finally {
			if (db != null) db.close();
		}
	}

	private static Cursor cursor = null;

	/**
	 * The database is not closed here because the returned cursor reads from it; the caller owns
	 * the cursor.
	 */
	public static Cursor getCursor() throws IOException {
		BookmarksDbHelper helper = new BookmarksDbHelper(App.getInstance());
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(TABLE_NAME, null, null, null, null, null, null);
	}
}

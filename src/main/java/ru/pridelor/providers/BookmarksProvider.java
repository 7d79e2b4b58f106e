/*
 * Exposes the Bookmarks table of the BookmarksDbHelper database as a content provider. A
 * UriMatcher splits URIs into the whole collection and a single numeric row. query accepts both
 * kinds, insert accepts only the collection, and getType maps each to its MIME type. Cursors watch
 * the collection URI and insert notifies the new row's URI, so open bookmark lists can refresh
 * after an insert. delete and update return 0 without touching the database.
 */
package ru.pridelor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import ru.pridelor.db.BookmarksDbHelper;

public class BookmarksProvider extends ContentProvider
{
	/**
	 * Created in onCreate; db is fetched again from it on every query and insert.
	 */
	BookmarksDbHelper dbHelper;
	SQLiteDatabase db;

	static final String AUTHORITY = "ru.pridelor.providers.bookmarks";
	static final String BOOKMARKS_PATH = "bookmarks";
	/**
	 * Built from the same authority and path that the matcher registers, so URIs derived from it
	 * match.
	 */
	public static final Uri BOOKMARKS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BOOKMARKS_PATH);

	static final String BOOKMARKS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + BOOKMARKS_PATH;
	static final String BOOKMARKS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + BOOKMARKS_PATH;

	// Типы URI
	static final int URI_BOOKMARKS = 1;
	static final int URI_BOOKMARKS_ID = 2;

	// Описание и создание UriMatcher
	private static final UriMatcher uriMatcher;
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, BOOKMARKS_PATH, URI_BOOKMARKS);
		// # matches only a numeric segment, so an item URI always ends in digits.
		uriMatcher.addURI(AUTHORITY, BOOKMARKS_PATH + "/#", URI_BOOKMARKS_ID);
	}

	@Override
	public boolean onCreate()
	{
		dbHelper = new BookmarksDbHelper(getContext());
		return true;
	}

	@Override
	// чтение
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// обработка URI
		switch (uriMatcher.match(uri))
		{
		case URI_BOOKMARKS:
			// если сортировка не указана, ставим свою - по убыванию id
			if (TextUtils.isEmpty(sortOrder))
			{
				sortOrder = "_id DESC";
			}
			break;
		case URI_BOOKMARKS_ID:
			// The id is ANDed onto any caller selection: for .../bookmarks/7 with selection "title
			// = ?", the query runs "title = ? AND _id = 7".
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
			{
				selection = "_id = " + id;
			}
			else
			{
				selection = selection + " AND _id = " + id;
			}
			break;
		default:
			// Unmatched URIs are rejected before the database is opened.
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("Bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
		// просим ContentResolver уведомлять этот курсор
		// об изменениях данных в BOOKMARKS_CONTENT_URI
		cursor.setNotificationUri(getContext().getContentResolver(), BOOKMARKS_CONTENT_URI);
		return cursor;
	}

	@Override
	// тип данных
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
		case URI_BOOKMARKS:
			return BOOKMARKS_CONTENT_TYPE;
		case URI_BOOKMARKS_ID:
			return BOOKMARKS_CONTENT_ITEM_TYPE;
		}
		// Unknown URIs give null here, where query and insert throw instead.
		return null;
	}

	@Override
	// добавление
	public Uri insert(Uri uri, ContentValues values)
	{
		if (uriMatcher.match(uri) != URI_BOOKMARKS)
		{
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns the new rowid, or -1 if no row was inserted, and that
		// value becomes the last segment of the returned URI.
		long rowID = db.insert("Bookmarks", null, values);
		Uri resultUri = ContentUris.withAppendedId(BOOKMARKS_CONTENT_URI, rowID);
		// уведомляем ContentResolver, что данные по адресу resultUri изменились
		getContext().getContentResolver().notifyChange(resultUri, null);
		return resultUri;
	}

	@Override
	// удаление
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Nothing is removed and no change is notified.
		return 0;
	}

	@Override
	// обновление
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Nothing is changed and no change is notified.
		return 0;
	}

}

/*
 * Stand-in for the device's browser bookmarks provider (authority "browser", android.provider.Browser.BOOKMARKS_URI),
 * which current Android no longer has. Keeps the rows in an in-memory SQLite table; tests and the start register it
 * under Robolectric with Robolectric.buildContentProvider(BrowserBookmarksProvider.class).create("browser").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Browser;

public class BrowserBookmarksProvider extends ContentProvider {
	private static final String TABLE = "bookmarks";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Browser.BookmarkColumns.TITLE + " TEXT, " + Browser.BookmarkColumns.URL + " TEXT NOT NULL, "
						+ Browser.BookmarkColumns.BOOKMARK + " INTEGER DEFAULT 0, " + Browser.BookmarkColumns.CREATED
						+ " INTEGER, " + Browser.BookmarkColumns.DATE + " INTEGER, " + Browser.BookmarkColumns.VISITS
						+ " INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * The uri's path and any row id in it are ignored, as in update and delete: every call works
	 * on the whole table, unlike the browser's provider.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
				null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		long now = System.currentTimeMillis();
		if (!v.containsKey(Browser.BookmarkColumns.CREATED)) {
			v.put(Browser.BookmarkColumns.CREATED, now);
		}
		if (!v.containsKey(Browser.BookmarkColumns.DATE)) {
			v.put(Browser.BookmarkColumns.DATE, now);
		}
		long id = helper.getWritableDatabase().insert(TABLE, null, v);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where the browser's provider names a MIME type.
		return null;
	}
}

/*
 * Queries the bookmarks provider once in onCreate and binds the rows to a two-line list showing
 * title and URL. onListItemClick reads the URL from the adapter's cursor and hands it to the main
 * activity.
 */
package com.belnelia.browser.ui.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the bookmarks kept in the browser's bookmarks provider, where BELNELIA.addBookmark saves
 * them; a tap opens the bookmark in the current tab and closes the list.
 */
public class BookmarksListActivity extends ListActivity {

	/**
	 * _ID is included because SimpleCursorAdapter needs an _id column to build the item ids.
	 */
	private static final String[] COLUMNS = new String[] { Browser.BookmarkColumns._ID,
			Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only rows flagged as bookmarks (BOOKMARK = 1) are kept, not plain history entries, and
		// they are ordered newest first by descending _ID.
		Cursor cursor = getContentResolver().query(Browser.BOOKMARKS_URI, COLUMNS,
				Browser.BookmarkColumns.BOOKMARK + " = ?", new String[] { "1" }, Browser.BookmarkColumns._ID + " DESC");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItem returns the adapter's cursor, already moved to the clicked row.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		// navigateToUrl does its work on the main activity's UI thread, so the load carries on
		// after this list closes.
		BELNELIA.mMainActivity.navigateToUrl(cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL)));
		finish();
	}
}

/*
 * Shows stored bookmarks in a swipe-to-refresh list backed by a cursor. reloadData sets the
 * loading state and starts or restarts loader 0, whose BookmarksCursorLoader calls
 * BookmarksTable.getCursor() off the main thread. onLoadFinished swaps that cursor into a
 * SimpleCursorAdapter that maps the "text" and "url" columns to two text views. Tapping a row
 * opens its url through UrlManager, and the long-press menu deletes the row by its "_id" and
 * reloads. onCreateView binds the views, so it must run before onActivityCreated registers the
 * menu and attaches the adapter.
 */
package ru.pridelor.brickfragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.UrlManager;
import ru.pridelor.db.BookmarksTable;

public class BookmarksBrickFragment extends BrickFragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Keys under which onCreateView looks for a saved first visible row and its top pixel offset.
	 */
	private static final String FIRST_VISIBLE_VIEW_KEY = "FIRST_VISIBLE_VIEW_KEY";
	private static final String FIRST_VISIBLE_POSITION_KEY = "FIRST_VISIBLE_POSITION_KEY";

	private SimpleCursorAdapter mAdapter;
	private ListView mListView;
	private TextView mEmptyTextView;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	public static BookmarksBrickFragment newInstance(Bundle extras)
	{
		BookmarksBrickFragment fragment = new BookmarksBrickFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		// Column "text" fills text1 and "url" fills text2; the adapter starts with no cursor until
		// the first load finishes.
		final String[] from =
		{ "text", "url" };
		final int[] to =
		{ android.R.id.text1, android.R.id.text2 };

		mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.fragment_bookmarks_item, null, from, to, 0);
		mListView.setAdapter(mAdapter);
		reloadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_bookmarks_brick, container,
				false);
		mSwipeRefreshLayout = v.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mListView = v.findViewById(android.R.id.list);
		mEmptyTextView = v.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyTextView);
		mListView.setOnItemClickListener(this);
		// The scroll position is restored only when the saved state carries a position; a missing
		// offset reads as 0.
		if (savedInstanceState != null && savedInstanceState.containsKey(FIRST_VISIBLE_POSITION_KEY))
		{
			mListView.setSelectionFromTop(savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY), savedInstanceState.getInt(FIRST_VISIBLE_VIEW_KEY));
		}
		return v;
	}

	/**
	 * Mirrors the load state on the refresh spinner and in the empty-view text. It does nothing
	 * once the fragment is detached, and any error is only logged. The spinner change is posted to
	 * the view's queue rather than applied directly.
	 */
	protected void setLoading(final Boolean loading)
	{
		try
		{
			Activity a = getActivity();
			if (a == null)
				return;
			mSwipeRefreshLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					mSwipeRefreshLayout.setRefreshing(loading);
				}
			});
			if(loading)
				setEmptyText("Загрузка..");
			else
				setEmptyText("Нет данных");
		} catch (Throwable e)
		{
			Log.e("TAG", e.toString());
		}
	}

	/**
	 * restartLoader discards the old loader so each refresh runs a fresh query; initLoader is used
	 * only the first time, when no loader 0 exists yet.
	 */
	public void reloadData()
	{
		setLoading(true);
		Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null)
		{
			getLoaderManager().restartLoader(0, null, this);
		} else
		{
			getLoaderManager().initLoader(0, null, this);
		}
	}

	private void setEmptyText(String text)
	{
		mEmptyTextView.setText(text);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		setLoading(true);
		return new BookmarksCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// changeCursor also closes the previous cursor, so older cursors need no separate closing.
		mAdapter.changeCursor(cursor);
		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Dropping the cursor here keeps the adapter from reading a cursor the loader is about to
		// close.
		mAdapter.changeCursor(null);
	}

	public static class BookmarksCursorLoader extends CursorLoader
	{
		BookmarksCursorLoader(Context context)
		{
			super(context);
		}

		@Override
		public Cursor loadInBackground()
		{
			// An IOException is logged and yields a null cursor, which onLoadFinished hands to the
			// adapter, leaving the list empty under the no-data text.
			try
			{
				return BookmarksTable.getCursor();
			} catch (IOException e)
			{
				AppLog.e(getContext(), e);
				return null;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		try
		{
			// The adapter's item is the shared cursor; it is moved to the clicked row before the
			// "url" column is read, and any failure, including a missing column, is logged instead
			// of thrown.
			Cursor c = (Cursor) mAdapter.getItem(position);
			c.moveToPosition(position);
			String url = c.getString(c.getColumnIndexOrThrow("url"));
			UrlManager.tryOpenUrl(getActivity(), url);
		} catch (Throwable e)
		{
			AppLog.e(getActivity(), e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// Declared final so the click listener below can still read the long-pressed position when
		// the menu item is chosen.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuItem delMenuItem = menu.add("Удалить");
		delMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
						{
							Cursor c = (Cursor) mAdapter.getItem(info.position);
							c.moveToPosition(info.position);
							// Deletes by the row's "_id" value, then reloads so the list drops the
							// deleted row.
							BookmarksTable.deleteBookmark(c.getString(c
									.getColumnIndexOrThrow("_id")));
							reloadData();
						} catch (Throwable e)
						{
							AppLog.e(getActivity(), e);
						}
						return true;
					}
				});
	}

	@Override
	public void onRefresh()
	{
		reloadData();
	}
}

/*
 * Base for paged list screens: subclasses supply the layout, the adapter and loadData(Bundle),
 * while this class drives loading, paging, caching and state saving. loadData(page, isRefresh)
 * packs the page into loader arguments and starts or restarts an ItemsLoader, which runs the
 * subclass's loadData(Bundle) on a background thread and wraps any exception into the result.
 * onLoadFinished replaces the shared mData items on page 1 and appends them on later pages, which
 * the EndlessScrollListener requests as the user scrolls. After each load mData is written to a
 * private file that is read back on a fresh start, so cached rows show while page 1 loads, and it
 * is also kept in the saved instance state.
 */
package ru.pridelor.brickfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.common.EndlessScrollListener;

public abstract class BrickFragmentListBase extends BrickFragmentBase
		implements LoaderManager.LoaderCallbacks<ListData>, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * PAGE_KEY and IS_REFRESH_KEY are the loader argument keys that subclasses can read from the
	 * Bundle passed to loadData(Bundle).
	 */
	public static final String PAGE_KEY = "BrickFragmentListBase.URL_KEY";
	protected static final String IS_REFRESH_KEY = "BrickFragmentListBase.IS_REFRESH_KEY";
	private static final String FIRST_VISIBLE_VIEW_KEY = "BrickFragmentListBase.FIRST_VISIBLE_VIEW_KEY";
	private static final String FIRST_VISIBLE_POSITION_KEY = "BrickFragmentListBase.FIRST_VISIBLE_POSITION_KEY";
	private static final String DATA_KEY = "BrickFragmentListBase.DATA_KEY";

	private AbsListView mListView;
	private TextView mEmptyTextView;
	private BaseAdapter mAdapter;
	/**
	 * Runs during field initialization, before a subclass's own fields are assigned, so an
	 * override of createListData cannot rely on them.
	 */
	private ListData mData = createListData();
	private EndlessScrollListener mScrollListener;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	protected int getLoaderId()
	{
		return ItemsLoader.ID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The saved list replaces the initial one before initAdapter runs; when it holds items,
		// onBrickFragmentListBaseActivityCreated skips the cache read and the first load.
		if(savedInstanceState != null && savedInstanceState.containsKey(DATA_KEY))
			mData = (ListData) savedInstanceState.getSerializable(DATA_KEY);
		initAdapter();
	}

	protected ListData createListData()
	{
		return new ListData();
	}

	protected AbsListView getAbsListView()
	{
		return mListView;
	}

	/**
	 * Casts unconditionally, so call it only when the layout's list is a ListView.
	 */
	protected ListView getListView()
	{
		return (ListView) mListView;
	}

	protected ListData getData()
	{
		return mData;
	}

	protected BaseAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The adapter created in onCreate is attached here, after onCreateView has found the list
		// view.
		setListViewAdapter();
		onBrickFragmentListBaseActivityCreated(savedInstanceState);
	}

	protected void onBrickFragmentListBaseActivityCreated(
			Bundle savedInstanceState)
	{
		// Only an empty list reads the cache and requests page 1; the cached rows stay visible
		// until page 1 arrives and onLoadFinished clears them.
		if(mData.getItems().size() == 0)
		{
			loadCache();
			loadData(1, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(getViewResourceId(), container, false);
		mSwipeRefreshLayout = v.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mListView = v.findViewById(android.R.id.list);
		mEmptyTextView = v.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyTextView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mScrollListener = new EndlessScrollListener()
		{
			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{
				BrickFragmentListBase.this.onLoadMore(page, totalItemsCount);
			}
		};
		mListView.setOnScrollListener(mScrollListener);
		
		// smoothScrollToPosition works for any AbsListView; only a ListView also gets the exact
		// pixel offset of its first row.
		if (savedInstanceState != null && savedInstanceState.containsKey(FIRST_VISIBLE_POSITION_KEY))
		{
			int position = savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY);
			getAbsListView().smoothScrollToPosition(position);
			if(getAbsListView() instanceof ListView)
			{
				int offsetY = savedInstanceState.getInt(FIRST_VISIBLE_VIEW_KEY);
				getListView().setSelectionFromTop(position, offsetY);
			}
		}
		return v;
	}

	/**
	 * Requests the page after the one the scroll listener reports; for example, page 2 leads to a
	 * request for page 3 that is appended, not a refresh.
	 */
	public void onLoadMore(int page, int totalItemsCount)
	{
		loadData(page + 1, false);
	}

	public void reloadData()
	{
		loadData(1, true);
	}

	protected Bundle getLoadArgs()
	{
		return null;
	}

	public void loadData(int page, boolean isRefresh)
	{
		Bundle args = new Bundle();
		args.putInt(PAGE_KEY, page);
		args.putBoolean(IS_REFRESH_KEY, isRefresh);
		// Subclass arguments are merged last, so they can add filters or even replace the page and
		// refresh keys. For example, loadData(3, false) with no extra arguments yields {PAGE_KEY:
		// 3, IS_REFRESH_KEY: false}.
		Bundle loadArgs = getLoadArgs();
		if(loadArgs != null)
		{
			args.putAll(loadArgs);
		}
		setLoading(true);
		Loader<ListData> loader = getLoaderManager().getLoader(getLoaderId());
		// restartLoader is needed on every call after the first, because initLoader would keep the
		// existing loader and its old arguments instead of loading the new page.
		if (loader != null)
		{
			getLoaderManager().restartLoader(getLoaderId(), args, this);
		} else
		{
			getLoaderManager().initLoader(getLoaderId(), args, this);
		}
	}

	/**
	 * The callback defers to loadData(Bundle), which therefore runs on the loader's background
	 * thread, not the UI thread.
	 */
	protected AsyncTaskLoader<ListData> createLoader(int id, Bundle args)
	{
		LoadCallback loadCallback = new LoadCallback()
		{
			@Override
			public ListData load(Bundle args) throws Exception
			{
				return loadData(args);
			}
		};
		return new ItemsLoader(getActivity(), loadCallback, args);
	}

	/**
	 * The default result has no items; subclasses override this to fetch the page named by
	 * PAGE_KEY.
	 */
	protected ListData loadData(Bundle args) throws Exception
	{
		return new ListData();
	}
	@Override
	public Loader<ListData> onCreateLoader(int id, Bundle args)
	{
		AsyncTaskLoader<ListData> loader = null;
		// Any other id gets a null loader.
		if (id == getLoaderId())
		{
			setLoading(true);
			loader = createLoader(id, args);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ListData> loader, ListData itemsList)
	{
		// An error result carries only the exception. It is logged (a network error offers to
		// reload) and the shown items stay as they were.
		if(itemsList != null &&  itemsList.getEx() != null)
		{
			AppLog.e(getActivity(), itemsList.getEx(), new Runnable()
			{
				@Override
				public void run()
				{
					reloadData();
				}
			});
		}
		else if (itemsList != null)
		{
			// Page 1 is a refresh, so the old items and the scroll listener's paging state are
			// reset before the new items go in. Later pages are appended; for example, 20 rows
			// plus a 20-row page 2 give 40.
			if(itemsList.getCurrentPage() == 1)
			{
				mScrollListener.reset();
				mData.getItems().clear();
			}
			mData.getItems().addAll(itemsList.getItems());
			mData.setCurrentPage(itemsList.getCurrentPage());
			mData.setPagesCount(itemsList.getPagesCount());
			notifyDataSetChanged();
			mListView.refreshDrawableState();
		}
		// Runs for items and errors alike, so the spinner always stops.
		setLoading(false);
		// The cache is written off the UI thread after every non-null result, including an error
		// result, which saves the unchanged list.
		if(itemsList != null)
		{
			new Thread(new Runnable() {
				public void run() 
				{
					saveCache();
				}
			}).start();
		}
	}

	@Override
	public void onLoaderReset(Loader<ListData> loader)
	{
	}

	protected void setEmptyText(String text)
	{
		mEmptyTextView.setText(text);
	}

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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The top of the first child is saved as a pixel offset, or 0 when no row is laid out, so
		// onCreateView can restore the exact scroll position.
		if (mListView != null) 
		{
	        outState.putInt(FIRST_VISIBLE_POSITION_KEY, mListView.getFirstVisiblePosition());
	        View v = mListView.getChildAt(0);
	        outState.putInt(FIRST_VISIBLE_VIEW_KEY, (v == null) ? 0 : v.getTop());
	    }
		// The whole list is saved too, so a recreated fragment shows it without a new first load.
		outState.putSerializable(DATA_KEY, mData);
	}

	/**
	 * Serializes mData to a private file named by getListName(); each write replaces the file, and
	 * any failure, including a detached fragment, is printed and ignored.
	 */
	private void saveCache()
	{
		try
		{
	         FileOutputStream fos = getActivity().openFileOutput(getListName(), Context.MODE_PRIVATE);
	         ObjectOutputStream oos = new ObjectOutputStream(fos);
	         try {
	             oos.writeObject(mData);
	         } finally {
	             oos.close();
	         }
		} 
		catch (Throwable e)
		{
	         e.printStackTrace();
	    }
	}
	
	/**
	 * Appends the cached items to mData and copies its page counters; a missing or unreadable file
	 * is only printed and leaves mData unchanged.
	 */
	protected void loadCache()
	{
		try
		{
			FileInputStream fis = getActivity().openFileInput(getListName());
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        ListData data;
	        try {
	            data = (ListData) ois.readObject();
	        } finally {
	            ois.close();
	        }
	        mData.getItems().addAll(data.getItems());
	        mData.setPagesCount(data.getPagesCount());
	        mData.setCurrentPage(data.getCurrentPage());
	        notifyDataSetChanged();
		} 
		catch (Throwable e)
		{
	         e.printStackTrace();
	    }
	}

	protected void notifyDataSetChanged()
	{
		getAdapter().notifyDataSetChanged();
	}
	
	protected void setListViewAdapter()
	{
		mListView.setAdapter(mAdapter);
	}
	
	protected void initAdapter()
	{
		mAdapter = createAdapter();
	}
	
	protected abstract BaseAdapter createAdapter();
	
	protected abstract int getViewResourceId();

	@Override
	public void onRefresh()
	{
		reloadData();
	}
	
	protected static class ItemsLoader extends AsyncTaskLoader<ListData>
	{
		/**
		 * Assigned once when the class is initialized; it is the id getLoaderId returns unless a
		 * subclass overrides it.
		 */
		public final static int ID = App.getUniqueIntValue();
		private LoadCallback loadCallback;
		private Bundle args;

		ItemsLoader(Context context, LoadCallback loadCallback, Bundle args)
		{
			super(context);
			this.loadCallback = loadCallback;
			this.args = args;
		}

		ListData mResult;
		public ListData loadInBackground()
		{
			try
			{
				return loadCallback.load(args);
			}
			catch (Throwable e)
			{
				// errors are handed back inside the result
				ListData data = new ListData();
				data.setEx(e);
				return data;
			}
		}

		/**
		 * The result is kept in mResult even while the loader is stopped and is handed to the
		 * callbacks only while it is started; onStartLoading delivers the kept result again later.
		 */
		public void deliverResult(ListData listdata)
		{
			if (isReset() && listdata != null)
			{
				onReleaseResources();
			}
			mResult = listdata;

			if (isStarted())
			{
				super.deliverResult(listdata);
			}

			if (listdata != null)
			{
				onReleaseResources();
			}
		}

		/**
		 * A kept result is delivered at once; a new load is forced only when there is none yet or
		 * the content has been marked as changed.
		 */
		protected void onStartLoading()
		{
			if (mResult != null)
			{
				deliverResult(mResult);
			}
			if (takeContentChanged() || mResult == null)
			{
				forceLoad();
			}
		}

		protected void onStopLoading()
		{
			cancelLoad();
		}

		public void onCanceled(ListData result)
		{
			super.onCanceled(result);
			onReleaseResources();
		}

		/**
		 * Resetting cancels any running load and forgets the kept result, so the next start loads
		 * again.
		 */
		protected void onReset()
		{
			super.onReset();
			onStopLoading();

			if (mResult != null)
			{
				onReleaseResources();
				mResult = null;
			}
		}

		/**
		 * Empty hook, called whenever a result is delivered, cancelled or dropped; nothing is
		 * freed here.
		 */
		protected void onReleaseResources()
		{

		}
	}

	/**
	 * ItemsLoader is static and reaches the fragment's loadData(Bundle) only through this
	 * callback.
	 */
	private static interface LoadCallback
	{
		ListData load(Bundle args) throws Exception;
	}
}

/*
 * Shows camera items in a list or grid with pull-to-refresh. Each load goes through PicassoTools
 * and then starts or restarts an AsyncTaskLoader. The loader fetches cameras through CamerasApi
 * and writes them to a private cache file; on any failure it falls back to that file and attaches
 * the error. onLoadFinished copies the result into the list inside mData, which the adapter
 * shares. A click opens a still-image or a video screen. The list and the scroll position go into
 * saved state.
 */
package ru.pridelor.cams;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.CamerasApi;
import ru.pridelor.api.classes.CameraItem;
import ru.pridelor.api.classes.CamerasListData;
import ru.pridelor.brickfragments.BrickFragmentBase;

/**
 * A fragment representing a list of Items.
 */
public class CameraItemsFragment extends BrickFragmentBase implements LoaderManager.LoaderCallbacks<CamerasListData>, SwipeRefreshLayout.OnRefreshListener {

	private static final String FIRST_VISIBLE_POSITION_KEY = "ListFragment.FIRST_VISIBLE_POSITION_KEY";
	private static final String FIRST_VISIBLE_VIEW_KEY = "ListFragment.FIRST_VISIBLE_VIEW_KEY";
	private static final String DATA_KEY = "ListFragment.DATA_KEY";
	private static final String ARG_COLUMN_COUNT = "column-count";

	/**
	 * Its item list is the one the adapter displays. mData is not reassigned after onCreate builds
	 * the adapter, so updates must change that list in place.
	 */
	protected CamerasListData mData = new CamerasListData();
	private RecyclerView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private CameraItemsAdapter mAdapter;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public CameraItemsFragment() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Saved state is checked before the arguments, so a recreated fragment restores its last
		// list.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getArguments();
		}

		if (bundle != null && bundle.containsKey(DATA_KEY)) {
			mData = (CamerasListData) bundle.getSerializable(DATA_KEY);
		}

		// A null stored under DATA_KEY would leave mData null; this guard puts an empty list in
		// its place.
		if (mData == null) {
			mData = new CamerasListData();
		}

		mAdapter = new CameraItemsAdapter(mData.getItems(), new OnListFragmentInteractionListener() {
			@Override
			public void onListFragmentInteraction(CameraItem item) {
				// Items whose video string is null or empty open the still-image screen; all other
				// items open the video screen.
				if (TextUtils.isEmpty(item.video)) CameraScreenActivity.startActivity(getActivity(), item);
				else CameraVideoActivity.startActivity(getActivity(), item);
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading starts here, after onCreateView has created the refresh layout that setLoading
		// posts to.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera_items, container, false);

		mSwipeRefreshLayout = view.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// Set the adapter
		Context context = view.getContext();
		mListView = view.findViewById(R.id.list);
		// The column count comes from a resource. A value of 1 or less gives a vertical list; for
		// example, 2 gives a two-column grid.
		int columnCount = App.getInstance().getResources().getInteger(R.integer.list_columns_count2);
		if (columnCount <= 1) {
			mListView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			mListView.setLayoutManager(new GridLayoutManager(context, columnCount));
		}
		mListView.setAdapter(mAdapter);

		// Restores the scroll position only if the adapter already holds that many items, as it
		// can when the list came back from saved state.
		if (savedInstanceState != null) {
			setFirstVisibleItemPosition(savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY));
		}

		return view;
	}

	@Override
	public void reloadData() {
		loadData();
	}

	public void loadData() {
		setLoading(true);
		// Runs on every load and refresh, before any data is requested.
		PicassoTools.clearCache(Picasso.with(getContext()));

		final Bundle bundle = new Bundle();
		// initLoader reuses an existing loader and its last result, so once a loader exists a
		// refresh needs restartLoader to fetch again.
		if (getLoaderManager().getLoader(CameraItemsListLoader.ID) != null) {
			getLoaderManager().restartLoader(CameraItemsListLoader.ID, bundle, this);
		} else {
			getLoaderManager().initLoader(CameraItemsListLoader.ID, bundle, this);
		}
	}

	@Override
	public Loader<CamerasListData> onCreateLoader(int id, Bundle args) {
		setLoading(true);
		return new CameraItemsListLoader(getContext());
	}

	/**
	 * Posts to the refresh layout so the change runs from its message queue. Returns early when no
	 * activity is attached. Any throw, such as a null layout field, is only logged.
	 */
	private void setLoading(final boolean loading) {
		try {
			if (getActivity() == null) return;
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(loading);
				}
			});
		} catch (Throwable t) {
			Log.e("TAG", t.toString());
		}
	}

	@Override
	public void onLoadFinished(Loader<CamerasListData> loader, CamerasListData data) {
		// The error is reported even when the data also holds cached items from the fallback path.
		if (data != null && data.getError() != null) {
			AppLog.e(getActivity(), data.getError());
		}

		// Clears the shared list in place. With null or empty data it stays empty; for example, a
		// failed fetch with no cache file shows an empty list.
		mData.getItems().clear();

		if (data != null) {
			if (data.getItems().size() > 0) {
				mData.getItems().addAll(data.getItems());
			}
		}
		// The adapter holds this same list, so notifying it is enough to redraw the rows.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();

		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<CamerasListData> loader) {

	}

	/**
	 * Returns NO_POSITION when the list or its layout manager is missing.
	 */
	private int getFirstVisibleItemPosition() {
		if (mListView != null) {
			RecyclerView.LayoutManager lm = mListView.getLayoutManager();
			if (lm != null) {
				// GridLayoutManager extends LinearLayoutManager, so both layouts are covered.
				// NO_POSITION means the position is unknown.
				if (lm instanceof LinearLayoutManager) {
					return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}

	private void setFirstVisibleItemPosition(int position) {
		// mListView must already have its layout manager set, which onCreateView does before
		// calling this.
		RecyclerView.LayoutManager lm = mListView.getLayoutManager();
		if (lm != null) {
			int itemCount = lm.getItemCount();
			// Scrolls only to a position within the adapter's items; NO_POSITION is ignored.
			if (position != RecyclerView.NO_POSITION && position < itemCount) {
				lm.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Skipped when no view was created. The top offset of the first child, or 0 for an empty
		// list, is stored next to the position.
		if (mListView != null) {
			outState.putInt(FIRST_VISIBLE_POSITION_KEY, getFirstVisibleItemPosition());
			View v = mListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			outState.putInt(FIRST_VISIBLE_VIEW_KEY, top);
		}
		// The whole list is saved so that onCreate can show it again before the reload finishes;
		// CamerasListData must stay serializable.
		outState.putSerializable(DATA_KEY, mData);
	}

	@Override
	public void onRefresh() {
		reloadData();
	}


	/**
	 * Static, so the loader keeps no implicit reference to the fragment.
	 */
	public static class CameraItemsListLoader extends AsyncTaskLoader<CamerasListData> {

		/**
		 * Assigned once when the class loads, so each later loadData finds the same loader.
		 */
		final static int ID = App.getUniqueIntValue();

		/**
		 * The last result, kept so that restarting delivers it again without a new fetch.
		 */
		CamerasListData mResult;
		/**
		 * File name in the app's private storage, built from the class name plus a suffix.
		 */
		private final String CACHE_FILE_PATH = CameraItemsListLoader.class.getName() + "Items.cache";

		CameraItemsListLoader(Context context) {
			super(context);
		}

		@Override
		public CamerasListData loadInBackground() {

			CamerasListData data = new CamerasListData();

			try {
				// On success the fetched list overwrites the cache file. If the fetch throws, the
				// previously cached items are used and the error is attached, so the caller gets
				// older data together with the error.
				data.getItems().addAll(CamerasApi.loadCameras(App.getInstance()));
				saveCache(data.getItems());

			} catch (Throwable e) {
				data.getItems().addAll(loadCache());
				data.setError(e);
			}

			return data;
		}

		/**
		 * Write errors are only printed, so a failed save never turns a successful fetch into an
		 * error.
		 */
		private void saveCache(List<CameraItem> data) {
			try {
				FileOutputStream fos = App.getInstance().openFileOutput(CACHE_FILE_PATH, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(data);
				oos.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns an empty list when the file is missing or cannot be read.
		 */
		ArrayList<CameraItem> loadCache() {
			try (FileInputStream fis = App.getInstance().openFileInput(CACHE_FILE_PATH)) {
				ObjectInputStream ois = new ObjectInputStream(fis);
				ArrayList<CameraItem> items = (ArrayList<CameraItem>) ois.readObject();
				ois.close();
				return items;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return new ArrayList<>();
		}

		@Override
		public void deliverResult(CamerasListData data) {
			// The result is kept even while stopped but is passed on only while started.
			mResult = data;

			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			if (mResult != null) {
				deliverResult(mResult);
			}

			// Fetches again when the content changed or nothing is cached yet; otherwise only the
			// cached result is delivered.
			if (takeContentChanged() || mResult == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Cancels any background load that is running when the loader stops.
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();

			onStopLoading();
		}
	}

	/**
	 * Callback invoked when a camera item in the list is clicked.
	 */
	public interface OnListFragmentInteractionListener {
		void onListFragmentInteraction(CameraItem item);
	}
}

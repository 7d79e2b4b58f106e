/*
 * Shows a paged list of forums and topics fetched from a forum URL. One ForumPage (mData) holds
 * all state, and the adapter holds a reference to its item list, so loads change that list in
 * place rather than replacing it. A load goes through loadData, then ItemsLoader, then
 * onLoadFinished. When the loader's refresh flag is set, onLoadFinished clears the list; otherwise
 * it appends the next page, which endless scrolling requests. Swipe refresh reloads the first
 * page, tapping a forum replaces the list with that forum, and tapping a topic opens
 * TopicActivity.
 */
package ru.pridelor.forum;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.ForumApi;
import ru.pridelor.api.classes.ForumItem;
import ru.pridelor.api.classes.ForumPage;
import ru.pridelor.api.classes.ListItem;
import ru.pridelor.api.classes.TopicListItem;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.common.AppUrlExtensions;
import ru.pridelor.common.EndlessScrollListener;
import ru.pridelor.db.BookmarksTable;
import ru.pridelor.topic.TopicActivity;

public class ForumTopicsFragment extends BrickFragmentBase implements
		LoaderManager.LoaderCallbacks<ForumPage>,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Bundle key for the page URL, used in the fragment arguments, saved state and loader
	 * arguments.
	 */
	public static final String TOPICS_URL_KEY = "ForumTopicsFragment.TOPICS_URL_KEY";
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mEmptyTextView;
	private BaseAdapter mAdapter;
	final String LOG_TAG = "ForumTopicsFragment";
	private EndlessScrollListener mScrollListener;

	/**
	 * Stores the URL as an argument so onActivityCreated can read it.
	 */
	public static ForumTopicsFragment getInstance(String ForumUrl) {
		Bundle args = new Bundle();
		args.putString(TOPICS_URL_KEY, ForumUrl);

		ForumTopicsFragment fragment = new ForumTopicsFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void reloadData() {
		// Restarts from the first page with the refresh flag set, so existing items are cleared
		// before the result is added.
		String url = mData.getFirstPage();
		loadData(url, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(mListView);

		String Url = null;

		// Arguments take priority, so saved state is only read when the fragment was built without
		// getInstance.
		if (getArguments() != null) {
			Url = getArguments().getString(TOPICS_URL_KEY);
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey(TOPICS_URL_KEY)) {
			Url = savedInstanceState.getString(TOPICS_URL_KEY);
		}

		
		// Only set when mData has no URL yet, so a page URL restored in onCreate is kept.
		if (mData.getPageUrl() == null)
			mData.setPageUrl(Url);

		// The adapter must be created after onCreate may have replaced mData, because it keeps a
		// reference to that object's item list.
		mAdapter = createAdapter();
		mListView.setAdapter(mAdapter);

		// Restored items are shown without fetching again; a load starts only when the list is
		// empty.
		if (mData.getItems().size() == 0) {
			getLoaderManager().initLoader(ItemsLoader.ID,
					getLoadArgs(mData.getPageUrl(), false), this);
		}
	}

	/**
	 * Keys for the saved scroll position, its pixel offset and the serialized page data.
	 */
	private static final String FIRST_VISIBLE_POSITION_KEY = "ProbkiFragment.FIRST_VISIBLE_POSITION_KEY";
	private static final String FIRST_VISIBLE_VIEW_KEY = "ProbkiFragment.FIRST_VISIBLE_VIEW_KEY";
	private static final String DATA_KEY = "ProbkiFragment.DATA_KEY";

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		int scrollPosition = mListView.getFirstVisiblePosition();
		state.putInt(FIRST_VISIBLE_POSITION_KEY, scrollPosition);

		// Saves the first child's top offset so scrolling is restored exactly, not just to the
		// row; uses 0 when the list has no children.
		View firstVisibleView = mListView.getChildAt(0);
		state.putInt(FIRST_VISIBLE_VIEW_KEY,
				(firstVisibleView != null) ? firstVisibleView.getTop() : 0);
		state.putSerializable(DATA_KEY, mData);
	}

	/**
	 * Sets the refresh flag when asked to, or when the list is empty. For example, a first load
	 * with init false and zero items still gets true.
	 */
	public Bundle getLoadArgs(String url, Boolean init) {
		Bundle args = new Bundle();
		args.putString(TOPICS_URL_KEY, url);
		args.putBoolean(REFRESH_KEY, init || mData.getItems().size() == 0);
		return args;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before onActivityCreated builds the adapter, so the adapter sees the restored
		// items.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(DATA_KEY)) {
			mData = (ForumPage) savedInstanceState.getSerializable(DATA_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forum_topics, container,
				false);

		mListView = view.findViewById(android.R.id.list);
		mSwipeRefreshLayout = view
				.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mEmptyTextView = view.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyTextView);

		mListView.setOnItemClickListener(this);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(FIRST_VISIBLE_POSITION_KEY)) {
			// Restores the row and its top offset saved in onSaveInstanceState.
			mListView.setSelectionFromTop(
					savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY),
					savedInstanceState.getInt(FIRST_VISIBLE_VIEW_KEY));
		}

		mScrollListener = new EndlessScrollListener() {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Passes init false, so onLoadFinished appends the next page instead of clearing
				// the list.
				String nextPage = mData.getNextPageUrl();
				loadData(nextPage, false);

			}
		};
		mListView.setOnScrollListener(mScrollListener);

		return view;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

		try {

			android.widget.AdapterView.AdapterContextMenuInfo mi = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;

			// mi.position indexes the adapter directly, because getItemId returns the position.
			final Object sel = mAdapter.getItem(mi.position);

			if (sel == null)
				return;

			String title = "";
			String url = "";

			switch (mAdapter.getItemViewType(mi.position)) {

			case ListAdapter.FORUM_VIEW_TYPE:
				ForumItem forumItem = (ForumItem) sel;
				title = forumItem.getTitle();
				url = forumItem.getUrl();

				break;

			case ListAdapter.TOPIC_VIEW_TYPE:
				final TopicListItem topic = (TopicListItem)sel;
				
				title = topic.getTitle().toString();
				url = topic.getTopicLink();
					
				// Opens the topic at getTopicLink; the next entry opens it at getPostLink.
				menu.add("К первому").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						try {
							TopicActivity.startActivity(getActivity(), topic.getTopicLink(), topic.getId(), topic.getTitle());
						} catch (Throwable th) {
							AppLog.e(th);
						}
						return true;
					}
				});
				
				menu.add("К последнему").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						try {
							TopicActivity.startActivity(getActivity(), topic.getPostLink(), topic.getId(), topic.getTitle());
						} catch (Throwable th) {
							AppLog.e(th);
						}
						return true;
					}
				});
				break;
			}

			// the final modifiers for use in listeners
			final String finalUrl = url;
			final String finalTitle = title;

			menu.add("Ссылка..").setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(
								android.view.MenuItem menuItem) {
							try {

								AppUrlExtensions.showChoiceDialog(
										getActivity(), finalUrl,
										new AppUrlExtensions.UrlAction() {

											@Override
											public void run(String url) {
												try {

													BookmarksTable.addBookmark(
															finalTitle, null,
															url);
													Toast.makeText(
															getActivity(),
															"Закладка добавлена",
															Toast.LENGTH_SHORT)
															.show();
												} catch (Throwable ex) {
													AppLog.e(getActivity(), ex);
												}
											}

											@Override
											public String getActionTitle() {

												return "Добавить закладку";
											}
										});

							} catch (Throwable e) {
								AppLog.e(e);
							}

							return true;
						}
					});
		} catch (Throwable e) {
			AppLog.e(getActivity(), e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View item, int position,
			long id) {

		// The id equals the position, so this keeps the lookup within the adapter's range.
		if (id < 0 || mAdapter.getCount() <= id)
			return;

		Object sel = mAdapter.getItem((int) id);
		
		if(sel == null) {
			return;
		}

		switch (mAdapter.getItemViewType(position)) {

		case ListAdapter.FORUM_VIEW_TYPE:
			ForumItem forumItem = (ForumItem) sel;

			// init true clears the current list and resets endless scrolling, so the forum's
			// contents replace the current view.
			loadData(forumItem.getUrl(), true);
			break;

		case ListAdapter.TOPIC_VIEW_TYPE:
			TopicListItem topic = (TopicListItem) sel;
			// A tap opens the post link, like the second context-menu entry.
			TopicActivity.startActivity(getActivity(), topic.getPostLink(), topic.getId(), topic.getTitle());
			break;
		}
	}

	protected BaseAdapter createAdapter() {
		return new ListAdapter(getActivity(), mData.getItems());
	}

	public void loadData(String url, boolean init) {
		setLoading(true);
		// initLoader on an existing loader would reuse its old arguments, so restartLoader is
		// needed to apply the new URL and refresh flag.
		if (getLoaderManager()
				.getLoader(ForumTopicsFragment.ItemsLoader.ID) != null) {
			getLoaderManager().restartLoader(ForumTopicsFragment.ItemsLoader.ID,
					getLoadArgs(url, init), this);
		} else {
			getLoaderManager().initLoader(ForumTopicsFragment.ItemsLoader.ID,
					getLoadArgs(url, init), this);
		}

	}

	@Override
	public Loader<ForumPage> onCreateLoader(int id, Bundle args) {

		// Any other id gets null; only ItemsLoader.ID is handled.
		Loader<ForumPage> loader = null;

		if (id == ForumTopicsFragment.ItemsLoader.ID) {
			setLoading(true);
			loader = new ForumTopicsFragment.ItemsLoader(getActivity(), args);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ForumPage> loader, ForumPage data) {
		// On error the current items stay as they are and only the error is logged.
		if (data != null && data.getError() != null) {
			AppLog.e(getActivity(), data.getError());
		} else if(data != null) {
			Bundle args = ((ForumTopicsFragment.ItemsLoader) loader).getArgs();
			// The refresh flag comes from the arguments of the loader that produced this result,
			// not from the latest loadData call.
			boolean init = args.getBoolean(REFRESH_KEY);

			if (init) {
				mScrollListener.reset();
				// Clearing in place keeps the adapter's list reference valid.
				mData.getItems().clear();
			}

			mData.setCurrentPage(data.getCurrentPage());
			mData.setPagesCount(data.getPagesCount());
			mData.getItems().addAll(data.getItems());
			mData.setPageUrl(data.getPageUrl());

			mAdapter.notifyDataSetChanged();
		}
		// Runs in every case, including null data and errors, so the spinner always stops.
		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<ForumPage> loader) {

		Log.d(LOG_TAG, "onLoaderReset for loader " + loader.hashCode());

	}

	protected void setEmptyText(String text) {

		mEmptyTextView.setText(text);
	}

	protected void setLoading(final Boolean loading) {
		try {
			// Does nothing while detached, since the views and activity are unavailable.
			if (getActivity() == null)
				return;

			// Posting queues the change on the view's message queue instead of setting it right
			// away.
			mSwipeRefreshLayout.post(new Runnable() {

				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(loading);
				}
			});

			if (loading) {
				// The empty view shows a loading text while a load runs and a no-data text
				// afterwards.
				setEmptyText("Загрузка..");
			} else {
				setEmptyText("Нет данных");
			}
		} catch (Throwable e) {
			Log.e("TAG", e.toString());
		}
	}

	@Override
	public void onRefresh() {
		this.reloadData();
	}
	
	@Override
	public String getListName() {
		return LOG_TAG;
	}


	/**
	 * Field initializers run at construction, so mData is set before any lifecycle method even
	 * though it is declared here.
	 */
	private ForumPage mData = new ForumPage(null);

	/**
	 * Fetches one page in the background and caches it in mPage, so a restarted loader can deliver
	 * it again without a new fetch.
	 */
	private static class ItemsLoader extends AsyncTaskLoader<ForumPage> {

		/**
		 * Assigned once when the class is initialized, from App.getUniqueIntValue.
		 */
		public static final int ID = App.getUniqueIntValue();

		ForumPage mPage;
		
		private Bundle args;

		ItemsLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		public Bundle getArgs() {
			return args;
		}

		@Override
		public ForumPage loadInBackground() {
			try {
				// Any failure is returned as a page carrying the error, so onLoadFinished can log
				// it instead of the loader throwing.
				return ForumApi.getTopics(
						App.getInstance(), args.getString(TOPICS_URL_KEY));
			} catch (Throwable e) {
				ForumPage page = new ForumPage(null);
				page.setError(e);
				return page;
			}
		}

		@Override
		public void deliverResult(ForumPage data) {
			if (isReset()) {
				if (data != null) {
					onReleaseResources();
				}
			}

			// The result is cached even when the loader is not started, so onStartLoading can
			// deliver it later.
			this.mPage = data;

			if (isStarted()) {
				super.deliverResult(data);
			}

			if (data != null) {
				onReleaseResources();
			}
		}

		@Override
		protected void onStartLoading() {
			// Delivers the cached page first, then fetches only if content changed or nothing is
			// cached.
			if (mPage != null) {
				deliverResult(mPage);
			}

			if (takeContentChanged()) {
				forceLoad();
			} else if (mPage == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {

			cancelLoad();
		}

		@Override
		public void onCanceled(ForumPage data) {
			super.onCanceled(data);
			onReleaseResources();

		}

		@Override
		protected void onReset() {

			super.onReset();

			onStopLoading();
			// Drops the cached page so a later start triggers a fresh fetch.
			if (mPage != null) {
				onReleaseResources();
				mPage = null;
			}

		}

		protected void onReleaseResources() {
		}
	}

	/**
	 * Loader argument key: true means clear the list before adding the result.
	 */
	private static final String REFRESH_KEY = "REFRESH_KEY";

	/**
	 * Adapts the shared item list; its mData is that list, not the outer ForumPage.
	 */
	private class ListAdapter extends BaseAdapter {

		Typeface fontFamily;

		private final LayoutInflater mInflater;

		protected List<ListItem> mData;

		static final int FORUM_VIEW_TYPE = 0, TOPIC_VIEW_TYPE = 1;
		private static final int NUMBER_OF_VIEW_TYPES = 2;

		ListAdapter(Context context, List<ListItem> data) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			fontFamily = App.getInstance().createTypeface();

			this.mData = data;
		}

		public void setData(ArrayList<ListItem> data) {
			mData = data;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);

			// ForumItem rows get the forum type, and every other item is treated as a topic, so
			// getItem casts must match.
			if (item instanceof ForumItem) {
				return FORUM_VIEW_TYPE;
			} else {
				return TOPIC_VIEW_TYPE;
			}
		}

		@Override
		public int getCount() {
			// Returns zero for a null list; getItem has no such check.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView TopLeft;
			TextView TopRight;
			TextView Main;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			ViewHolder holder = null;

			int viewType = getItemViewType(position);

			// Two view types are declared, so a recycled view always matches the row's type and
			// its tag holder has the right fields.
			if (convertView == null) {

				holder = new ViewHolder();

				switch (viewType) {

				// Forum rows only fill Main; TopLeft and TopRight stay null in their holders.
				case FORUM_VIEW_TYPE:
					view = mInflater.inflate(R.layout.forum_item, parent,
							false);
					holder.Main = view
							.findViewById(android.R.id.text1);
					break;

				case TOPIC_VIEW_TYPE:
					view = mInflater.inflate(
							R.layout.forum_topics_topic_item, parent, false);

					holder.TopLeft = view
							.findViewById(R.id.txtTopLeft);
					holder.TopRight = view
							.findViewById(R.id.txtTopRight);
					// The typeface is created once per adapter and applied only when the view is
					// inflated, not on reuse.
					holder.TopRight.setTypeface(fontFamily);

					holder.Main = view.findViewById(R.id.text1);
					break;
				}

				view.setTag(holder);

			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			switch (viewType) {

			case FORUM_VIEW_TYPE:
				ForumItem forum = (ForumItem) mData.get(position);
				holder.Main.setText(forum.getTitle());
				break;

			case TOPIC_VIEW_TYPE:
				TopicListItem topic = (TopicListItem) mData.get(position);
				holder.TopLeft.setText(topic.getTopLeft());
				holder.TopRight.setText(topic.getTopRight());
				holder.Main.setText(topic.getMain());
				break;

			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return NUMBER_OF_VIEW_TYPES;
		}
	}
}

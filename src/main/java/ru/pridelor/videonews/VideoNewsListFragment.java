/*
 * Shows video news as an endlessly scrolling list, one column or a grid depending on a resource
 * value. An AsyncTaskLoader fetches one page at a time in the background. loadData restarts the
 * loader with a new page number; scrolling near the end asks for the next page, and
 * swipe-to-refresh asks for page 1. onLoadFinished merges each page into the one shared item list
 * that the adapter displays. Every fetched page is also written to a private cache file, which is
 * read back when page 1 fails. Likes and dislikes run in a separate AsyncTask that updates the
 * item in place.
 */
package ru.pridelor.videonews;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dmitriy.tarasov.android.intents.IntentUtils;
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
import ru.pridelor.activities.AddVideoNewsActivity;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.api.classes.VideoNewsListData;
import ru.pridelor.api.classes.VideoNewsListItem;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.common.EndlessRecyclerViewScrollListener;

public class VideoNewsListFragment extends BrickFragmentBase implements LoaderManager.LoaderCallbacks<VideoNewsListData>, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mListView;
    private EndlessRecyclerViewScrollListener mScrollListener;
    /**
     * Holds every item loaded so far and the number of the last page merged. The adapter keeps a
     * reference to its item list.
     */
    protected VideoNewsListData mData = new VideoNewsListData();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private VideoNewsItemsAdapter mAdapter;

    private static final String DATA_KEY = "ListFragment.DATA_KEY";
    /**
     * Key in the loader arguments that carries the page number.
     */
    private static final String PAGE_NUM_KEY = "PAGE_NUM_KEY";
    private static final String FIRST_VISIBLE_VIEW_KEY = "ListFragment.FIRST_VISIBLE_VIEW_KEY";
    private static final String FIRST_VISIBLE_POSITION_KEY = "ListFragment.FIRST_VISIBLE_POSITION_KEY";

    public static BrickFragmentBase newInstance() {
        return new VideoNewsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // With no saved state, the arguments bundle is checked instead, so a caller can hand over
        // a prepared list under DATA_KEY.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(DATA_KEY)) {
            mData = (VideoNewsListData) savedInstanceState.getSerializable(DATA_KEY);
        }
        // getSerializable can give null when the key maps to null, so an empty list is put in its
        // place.
        if (mData == null) mData = new VideoNewsListData();

        // The adapter is built once, around mData's list. Later updates must change that list in
        // place, never assign a new one, or the adapter would keep showing the old list.
        mAdapter = new VideoNewsItemsAdapter(mData.getItems(), new OnListFragmentInteractionListener() {
                @Override
                public void onListFragmentInteraction(VideoNewsListItem item) {
                    NewsActivity.startActivity(getActivity(), item.url, item.id, item.title);
                }

                @Override
                public void onLike(VideoNewsListItem item) {
                    try {
                        // The type strings "plus" and "minus" are passed to the API unchanged.
                        new LikesTask(item, "plus").execute();
                    } catch (Throwable ex) {
                        AppLog.e(ex);
                    }
                }

                @Override
                public void onDislike(VideoNewsListItem item) {
                    try {
                        new LikesTask(item, "minus").execute();
                    } catch (Throwable ex) {
                        AppLog.e(ex);
                    }
                }

                @Override
                public void onPlayVideo(VideoNewsListItem item) {
                    try {
                        // Opens the video URL through an external intent. A failure here, such as
                        // no app that can handle the link, is only logged.
                        Intent intent = IntentUtils.openLink(item.videoUrl);
                        getActivity().startActivity(intent);
                    }catch (Throwable ex){
                        AppLog.e(ex);
                    }
                }
            });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the activity is created, even when mData was restored. A successful page
        // 1 then replaces the restored items.
        reloadData();
    }

    @Override
    public void reloadData() {
        loadData(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_news_list, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //add "post message"
        View postMessageButton = view.findViewById(R.id.post_message);
        postMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddVideoNewsActivity.startActivity(getActivity());
            }
        });

        Context context = view.getContext();
        mListView = view.findViewById(R.id.list);
        // A value of 1 or less gives a single-column list; anything higher gives a grid with that
        // many columns.
        int columns = App.getInstance().getResources().getInteger(R.integer.list_columns_count);
        if (columns <= 1) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            mListView.setLayoutManager(layoutManager);
            mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Requests the page after the one the scroll listener reports.
                    loadData(page + 1);
                }
            };
        } else {
            final GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
            mListView.setLayoutManager(layoutManager);
            mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadData(page + 1);
                }
            };
        }
        mListView.addOnScrollListener(mScrollListener);
        mListView.setAdapter(mAdapter);
        if (savedInstanceState != null) {
            // Restores only the position. It is applied only if it falls within the list's items.
            setFirstVisibleItemPosition(savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY));
        }
        return view;
    }

    /**
     * Shows the refresh spinner, clears Picasso's cache so row images are fetched again, then
     * starts the loader for the given page. An existing loader must be restarted, because
     * initLoader on an existing id keeps the old loader and its old page number.
     */
    public void loadData(int pageNum) {
        setLoading(true);
        PicassoTools.clearCache(Picasso.with(getContext()));

        Bundle args = new Bundle();
        args.putInt(PAGE_NUM_KEY, pageNum);
        Loader<VideoNewsListData> loader = getLoaderManager().getLoader(VideoNewsListItemsListLoader.ID);
        if (loader != null) {
            getLoaderManager().restartLoader(VideoNewsListItemsListLoader.ID, args, this);
        } else {
            getLoaderManager().initLoader(VideoNewsListItemsListLoader.ID, args, this);
        }
    }

    @Override
    public Loader<VideoNewsListData> onCreateLoader(int id, Bundle args) {
        // Also covers a loader created directly by the loader manager, not through loadData.
        setLoading(true);
        return new VideoNewsListItemsListLoader(getContext(), args.getInt(PAGE_NUM_KEY));
    }

    /**
     * The change is posted to the swipe layout's queue so it runs on the UI thread. It is skipped
     * when the fragment has no activity, and any exception is logged and ignored.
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
        } catch (Throwable ex) {
            Log.e("TAG", ex.toString());
        }
    }

    @Override
    public void onLoadFinished(Loader<VideoNewsListData> loader, VideoNewsListData data) {
        if (data != null && data.getError() != null) {
            // The error is reported, but the result may still contain items read from the cache,
            // so it goes on to be merged.
            AppLog.e(getActivity(), data.getError());
        }
        // A null or empty result leaves the list as it is, and so does a page already added: the
        // loader hands its last result back when the screen starts again. Page 1 clears the
        // collected items and resets the paging listener so paging starts over.
        if (data != null && data.getItems().size() > 0
                && (data.getCurrentPage() == 1 || data.getCurrentPage() > mData.getCurrentPage())) {
            if (data.getCurrentPage() == 1) {
                // The scroll listener is reset before the list is cleared, so its page count
                // starts over along with the list.
                mScrollListener.reset();
                mData.getItems().clear();
            }
            mData.getItems().addAll(data.getItems());
            mData.setCurrentPage(data.getCurrentPage());
            notifyDataSetChanged();
        }
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<VideoNewsListData> loader) {

    }

    /**
     * Both views are checked for null because loader and like callbacks can arrive before the view
     * is created or after it is gone.
     */
    private void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mListView != null) {
            mListView.refreshDrawableState();
        }
    }

    /**
     * Loads one page and keeps the result, so that restarting the screen hands the same result
     * back without another network call.
     */
    public static class VideoNewsListItemsListLoader extends AsyncTaskLoader<VideoNewsListData> {
        /**
         * A unique id from App, used for every page request, so each new request replaces the
         * previous loader.
         */
        final static int ID = App.getUniqueIntValue();
        /**
         * One file shared by all pages, rewritten after each successful fetch, so it holds the
         * items of the most recently fetched page, whichever page that was.
         */
        private final String CACHE_FILE_PATH = VideoNewsListItemsListLoader.class.getName() + "Items.cache";
        VideoNewsListData mResult;
        private final int mPage;

        VideoNewsListItemsListLoader(Context context, int page) {
            super(context);
            mPage = page;
        }

        @Override
        public VideoNewsListData loadInBackground() {
            VideoNewsListData data = new VideoNewsListData();
            try {
                // The current page is set only after the fetch succeeds, so a failure on a later
                // page returns an empty result with an error, and onLoadFinished ignores it.
                data.getItems().addAll(VideoNewsApi.loadList(App.getInstance(), mPage));
                data.setCurrentPage(mPage);
                saveCache(data.getItems());
            } catch (Throwable ex) {
                if (mPage == 1) {
                    // Only a failed page 1 falls back to the cache, so the list is not empty after
                    // a failed refresh when a cache file exists.
                    data.getItems().addAll(loadCache());
                    data.setCurrentPage(mPage);
                }
                data.setError(ex);
            }
            return data;
        }

        private void saveCache(List<VideoNewsListItem> items) {
            try {
                FileOutputStream fos = App.getInstance().openFileOutput(CACHE_FILE_PATH, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(items);
                oos.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns an empty list when the file is missing or cannot be read, so the fallback never
         * throws.
         */
        ArrayList<VideoNewsListItem> loadCache() {
            try {
                FileInputStream fis = App.getInstance().openFileInput(CACHE_FILE_PATH);
                ObjectInputStream ois = new ObjectInputStream(fis);
                try {
                    return (ArrayList<VideoNewsListItem>) ois.readObject();
                } finally {
                    ois.close();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        public void deliverResult(VideoNewsListData data) {
            // The result is stored even while stopped, and onStartLoading delivers it later.
            mResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // A stored result is delivered at once. A new fetch starts only when content changed
            // or nothing has loaded yet.
            if (mResult != null) {
                deliverResult(mResult);
            }
            if (takeContentChanged() || mResult == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels a running fetch, so a background request does not outlive the
            // screen.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
        }

    }

    /**
     * Returns -1 when there is no list or the layout manager is not linear. GridLayoutManager
     * extends LinearLayoutManager, so grids are covered as well.
     */
    private int getFirstVisibleItemPosition() {
        if (mListView != null) {
            RecyclerView.LayoutManager layoutManager = mListView.getLayoutManager();
            if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        }
        return -1;
    }

    /**
     * Ignores -1 and any position at or past the current item count, e.g. position 25 in a 20-item
     * list.
     */
    private void setFirstVisibleItemPosition(int position) {
        RecyclerView.LayoutManager layoutManager = mListView.getLayoutManager();
        if (layoutManager != null) {
            int vCnt = layoutManager.getItemCount();
            if (position != -1 && position < vCnt) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListView != null) {
            // The position and the whole item list are saved, so onCreate and onCreateView can
            // rebuild the list and scroll back.
            outState.putInt(FIRST_VISIBLE_POSITION_KEY, getFirstVisibleItemPosition());
            View firstVisibleView = mListView.getChildAt(0);
            outState.putInt(FIRST_VISIBLE_VIEW_KEY, firstVisibleView != null ? firstVisibleView.getTop() : 0);
        }
        outState.putSerializable(DATA_KEY, mData);
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    /**
     * Sends one like or dislike for an item. The item is marked as in progress before the request
     * and unmarked after it, with the list refreshed both times. The execute parameters are not
     * used.
     */
    public class LikesTask extends AsyncTask<Boolean, Void, Integer> {
        private VideoNewsListItem item;
        private String type;
        protected Throwable mEx;

        LikesTask(VideoNewsListItem item, String type) {
            this.item = item;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            item.likeProgress = true;
            notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Boolean[] params) {
            try {
                // Returns the new like count from the API, or null when the call failed, with the
                // failure kept in mEx.
                return VideoNewsApi.newsLike(App.getInstance(), item.id, type);
            } catch (Throwable e) {
                mEx = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer likesCount) {
            super.onPostExecute(likesCount);
            try {
                item.likeProgress = false;
                if (mEx != null) {
                    // The failure message is shown, and the old count stays because likesCount is
                    // null.
                    Toast.makeText(getActivity(), mEx.getMessage(), Toast.LENGTH_SHORT).show();
                }
                if (likesCount != null) {
                    // The count is stored as text, e.g. 12 becomes "12".
                    item.likesCount = Integer.toString(likesCount);
                }
                notifyDataSetChanged();
            } catch (Throwable ex) {
                AppLog.e(getActivity(), ex);
            }
        }
    }

    /**
     * Callbacks from adapter rows to the fragment, each called with the row's current item.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(VideoNewsListItem item);

        void onLike(VideoNewsListItem item);
        void onDislike(VideoNewsListItem item);
        void onPlayVideo(VideoNewsListItem item);
    }
}

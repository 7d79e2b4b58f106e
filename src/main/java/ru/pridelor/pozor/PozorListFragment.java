/*
 * Shows a paged list of items for one category and adds pages one after another as the user
 * scrolls to the end. Pull-to-refresh reloads page 1. onCreate restores the category and the pages
 * loaded so far, then builds the adapter, whose click callbacks open the item screen, a video or
 * map intent, or a background vote task. loadData puts args, the category and the page number into
 * a Bundle and starts the loader picked by getLoaderId. onLoadFinished replaces the list when page
 * 1 arrives and appends to it for any later page. The list loader caches page 1 of each category
 * in a private file and reads it back when a load fails; SearchLoader keeps that behaviour but
 * calls a different API method.
 */
package ru.pridelor.pozor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.PozorApi;
import ru.pridelor.api.classes.PozorListData;
import ru.pridelor.api.classes.PozorListItem;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.common.EndlessRecyclerViewScrollListener;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class PozorListFragment extends BrickFragmentBase implements
        LoaderManager.LoaderCallbacks<PozorListData>,
        SwipeRefreshLayout.OnRefreshListener {

    public static final String CATEGORY_ID_KEY = "CATEGORY_ID_KEY";
    public static final String CATEGORY_TITLE_KEY = "CATEGORY_TITLE_KEY";

    private static final String FIRST_VISIBLE_POSITION_KEY = "ListFragment.FIRST_VISIBLE_POSITION_KEY";
    /**
     * Key for the pixel top of the first visible child, written by onSaveInstanceState next to the
     * position.
     */
    private static final String FIRST_VISIBLE_VIEW_KEY = "ListFragment.FIRST_VISIBLE_VIEW_KEY";
    /**
     * Key for the serialized mData, so a recreated fragment can show the pages it already had
     * without fetching them again.
     */
    private static final String DATA_KEY = "ListFragment.DATA_KEY";
    /**
     * Key for the page number in the Bundle that loadData builds and onCreateLoader reads.
     */
    public static final String PAGE_KEY = "BrickFragmentListBase.URL_KEY";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EndlessRecyclerViewScrollListener mScrollListener;
    private RecyclerView mListView;
    private PozorItemAdapter mAdapter;
    /**
     * Pages loaded so far. onCreate passes its items list to the adapter, and onLoadFinished
     * changes that list in place with clear and addAll before calling notifyDataSetChanged.
     */
    protected PozorListData mData = new PozorListData();
    private String mCategoryId;
    private String mCategoryTitle;
    /**
     * Saved state or fragment arguments. loadData copies it into every loader Bundle,
     * onSaveInstanceState writes it back out, and PozorSearchFragment replaces it when a new query
     * is entered.
     */
    Bundle args = null;
    /**
     * Set by firstLoad when it runs before an activity exists, so that onActivityCreated can start
     * the load it put off.
     */
    private Boolean start = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PozorListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes before the arguments, because onSaveInstanceState copies args into it
        // along with the latest data and category.
        this.args = savedInstanceState;
        if (this.args == null) {
            this.args = getArguments();
        }
        this.mCategoryId = this.args.getString(CATEGORY_ID_KEY);
        this.mCategoryTitle = this.args.getString(CATEGORY_TITLE_KEY);
        // With restored data the list fills at once, and firstLoad then skips its load because the
        // items are not empty.
        if (this.args.containsKey(DATA_KEY)) {
            this.mData = (PozorListData) this.args.getSerializable(DATA_KEY);
        }
        // Covers a null stored under DATA_KEY, so later getItems calls always have an object.
        if (this.mData == null) {
            this.mData = new PozorListData();
        }
        this.mAdapter = new PozorItemAdapter(mData.getItems(), new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(PozorListItem item) {
                // The title joins title and number with a space: title "A" and number "123" give
                // "A 123".
                PozorItemActivity.startActivity(getActivity(), item.id, item.title + " " + item.number);
            }

            @Override
            public void onVideoClick(PozorListItem item) {
                // Throwable is caught so that a bad URI or no app to handle it only logs the
                // error.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.video)));
                } catch (Throwable e) {
                    AppLog.e(getActivity(), e);
                }
            }

            @Override
            public void onMapClick(PozorListItem item) {
                try {
                    // map_xy goes unchanged into the path and into the ll and pt parameters, and
                    // encoded into q. For "55.75,37.61" this gives
                    // geo:55.75,37.61?q=55.75%2C37.61&ll=55.75,37.61&pt=55.75,37.61&z=16&l=map.
                    Uri uri = Uri.parse(String.format("geo:%s?q=%s&ll=%s&pt=%s&z=16&l=map", item.map_xy, Uri.encode(item.map_xy), item.map_xy, item.map_xy));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(mapIntent);
                } catch (Throwable e) {
                    AppLog.e(getActivity(), e);
                }
            }

            @Override
            public void onJustifyClick(PozorListItem item) {
                // true sends a justify vote and false in onConvictClick sends a convict vote; the
                // task updates the item's counters and then redraws the list.
                new PopularTask(item, true).execute();
            }

            @Override
            public void onConvictClick(PozorListItem item) {
                new PopularTask(item, false).execute();
            }
        });
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pozor, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.refresh);
        // A pull gesture calls onRefresh, which reloads from page 1.
        mSwipeRefreshLayout.setOnRefreshListener(this);

		// Set the adapter
        Context context = view.getContext();
        mListView = view.findViewById(R.id.list);
        // The column count comes from an integer resource: 1 or less gives a single-column list,
        // more gives a grid with that many columns.
        int columnCount = App.getInstance().getResources().getInteger(R.integer.list_columns_count);
        if (columnCount <= 1) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            mListView.setLayoutManager(linearLayoutManager);
            // Asks for the page after the one the listener reports; onLoadFinished calls reset on
            // this listener each time page 1 arrives.
            mScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadData(page + 1);
                }
            };
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columnCount);
            mListView.setLayoutManager(gridLayoutManager);
            mScrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadData(page + 1);
                }
            };
        }
		// этот слушатель автоматически вызывает следующую страницу, когда список прокручен в самый конец.
        mListView.addOnScrollListener(mScrollListener);
        mListView.setAdapter(mAdapter);
        // The restored position is used only if the adapter already has that many items, which
        // restored mData supplies.
        if (savedInstanceState != null) {
            setFirstVisibleItemPosition(savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY));
        }

        return view;
    }

	// получение позиции прокрутки.
    private int getFirstVisibleItemPosition() {
        // Returns RecyclerView.NO_POSITION when there is no view or no
        // linear manager. GridLayoutManager extends LinearLayoutManager, so both layouts set up
        // here are covered.
        if (mListView!=null) {
            RecyclerView.LayoutManager layoutManager = mListView.getLayoutManager();
            if (layoutManager!=null && layoutManager instanceof LinearLayoutManager) {
                return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        }
        return RecyclerView.NO_POSITION;
	}

    /**
     * Scrolls only when position is not NO_POSITION and is below the adapter's item count. Needs
     * mListView, which onCreateView assigns before calling this.
     */
    private void setFirstVisibleItemPosition(int position) {
        RecyclerView.LayoutManager layoutManager = mListView.getLayoutManager();
        if (layoutManager!=null) {
            int cnt = layoutManager.getItemCount();
            // A saved position beyond the list is dropped: position 25 with 20 items does not
            // scroll.
            if (position != RecyclerView.NO_POSITION && (position < cnt))
                layoutManager.scrollToPosition(position);
        }
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // если первая загрузка была запрошена до создания активности и данных ещё нет,
        // запускаем её сейчас
        if (mData.getItems().size() == 0 && start) {
            firstLoad();
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // args is copied first, so search fields and other original arguments survive; the puts
        // below overwrite the category keys and add the list data.
        outState.putAll(args);

		// сохранить данные о позиции прокрутки
        if (mListView!=null) {
            // NO_POSITION is stored when the position is unknown, and the restore step ignores it.
            outState.putInt(FIRST_VISIBLE_POSITION_KEY, getFirstVisibleItemPosition());
            View topChildView = mListView.getChildAt(0);
            // Pixel top of the first attached child, or 0 when the list has no children.
            int topChildTop = (topChildView != null) ? topChildView.getTop() : 0;
            outState.putInt(FIRST_VISIBLE_VIEW_KEY, topChildTop);
        }
        // сохраняет сами данные
        outState.putSerializable(DATA_KEY, mData);
        outState.putString(CATEGORY_ID_KEY, mCategoryId);
        outState.putString(CATEGORY_TITLE_KEY, mCategoryTitle);
	}

    /**
     * The Bundle must not be null, because onCreate reads the category from args straight away
     * when there is no saved state.
     */
    public static BrickFragmentBase newInstance(Bundle args) {
        PozorListFragment fragment = new PozorListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Показывает или скрывает индикатор загрузки.
     */
    private void setLoading(final boolean loading) {
        try {
            // Returns early when the fragment is detached. post queues the change on the view's
            // thread, so it can be called from loader callbacks.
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
    public void onRefresh() {
        reloadData();
    }

    /**
     * Загрузка первой страницы.
     */
    @Override
    public void reloadData() {
        // Page numbering starts at 1; onLoadFinished treats page 1 as a full replacement.
        loadData(1);
    }

    /**
     * Запускает загрузку страницы с номером pageNum.
     */
    public void loadData(int pageNum) {
        // запускаем анимацию
        setLoading(true);
        // если загрузчик уже существует, он перезапускается с новыми аргументами
        Bundle loaderArgs = new Bundle();
        // args go in first and the category and page then override them; for a search, args also
        // carries the query fields that SearchLoader reads.
        loaderArgs.putAll(args);
        loaderArgs.putString(CATEGORY_ID_KEY, mCategoryId);
        loaderArgs.putInt(PAGE_KEY, pageNum);
        // initLoader would hand back an existing loader with its old arguments, so an existing one
        // is restarted to take the new page number.
        Loader loader = getLoaderManager().getLoader(getLoaderId());
        if (loader != null) {
            getLoaderManager().restartLoader(getLoaderId(), loaderArgs, this);
        } else {
            getLoaderManager().initLoader(getLoaderId(), loaderArgs, this);
        }
    }

    /**
     * Subclasses override this to switch the loader class; onCreateLoader maps each id back to its
     * class.
     */
    protected int getLoaderId() {
        return PozorListItemsListLoader.ID;
    }

	// реализация интерфейса LoaderCallback ///////////////////////////////////

    /**
     * Создаёт загрузчик по его идентификатору.
     */
    @Override
    public Loader<PozorListData> onCreateLoader(int id, Bundle args) {
        setLoading(true);
        if (id == PozorListItemsListLoader.ID) {
            return new PozorListItemsListLoader(getContext(), args.getString(CATEGORY_ID_KEY), args.getInt(PAGE_KEY));
        }
        if (id == SearchLoader.ID) {
            return new SearchLoader(getContext(), args.getString(CATEGORY_ID_KEY), args.getInt(PAGE_KEY), args);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<PozorListData> loader,
                               PozorListData data) {
        // The error is only logged and the data is still used. After a failed load of page 1, the
        // loader fills the items from the cache.
        if (data != null && data.getError() != null) {
            // An error is logged, but items that come with it, such as cached page-1 items, are
            // still shown below.
            AppLog.e(getActivity(), data.getError());
        }
        // An empty result leaves the list as it is, so a failed later page keeps what is on
        // screen; only the spinner stops.
        if (data != null && data.getItems().size() > 0) {
            // Example: page 1 with 20 items resets the scroll listener and replaces the list; page
            // 2 with 20 more is appended, giving 40, and currentPage becomes 2.
            if (data.getCurrentPage() == 1) {
                mScrollListener.reset();
                mData.getItems().clear();
            }
            mData.getItems().addAll(data.getItems());
            mData.setCurrentPage(data.getCurrentPage());
            mData.setPagesCount(data.getPagesCount());
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mListView.refreshDrawableState();
        }
        // The spinner stops whether or not anything arrived.
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<PozorListData> loader) {
		// No action
    }
	///////////////////////////////////////////////////////////////////////////

    /**
     * Загружает первую страницу, если данных ещё нет.
     * Если активность ещё не создана, загрузка откладывается до onActivityCreated.
     */
    public void firstLoad() {
        // Before the activity exists the load is put off by setting start, which onActivityCreated
        // checks.
        if (getActivity() == null) {
            start = true;
            return;
        }
        // Does nothing when items were already restored or loaded.
        if (mData.getItems().size() == 0) {
            loadData(1);
        }
    }

    /**
     * Sends one vote for one item on a background thread, writes the returned counters into that
     * same item object and then redraws the list. It is an inner class so that onPostExecute can
     * reach the adapter and the view.
     */
    public class PopularTask extends AsyncTask<Void, Void, Boolean> {
        private final PozorListItem item;
        private final boolean justify;
        private Throwable ex;

        PopularTask(PozorListItem item, boolean justify) {
            this.item = item;
            this.justify = justify;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jsonObject = PozorApi.popular(App.getInstance(), item.id, justify);
                // optString falls back to the current value, so a reply without these keys leaves
                // the counters as they were.
                item.justified = jsonObject.optString("justified", item.justified);
                item.convicted = jsonObject.optString("convicted", item.convicted);
                return true;
            }catch (Throwable ex) {
                // The error is kept for onPostExecute, which runs on the UI thread and logs it
                // with the current activity.
                PopularTask.this.ex = ex;
            }
            return false;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn whether or not the call failed.
            if (ex != null) {
                AppLog.e(getActivity(), ex);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (mListView != null) {
                mListView.refreshDrawableState();
            }
        }
    }

    /**
     * Loader, который загружает список со страницы через API.
     */
    public static class PozorListItemsListLoader extends AsyncTaskLoader<PozorListData> {

        /**
         * The id is taken once when the class is initialised; onCreateLoader compares against it
         * to pick this class.
         */
        static final int ID = App.getUniqueIntValue();

        /**
         * The last result, kept so that onStartLoading can deliver it again without a new fetch.
         */
        PozorListData mResult;
        /**
         * One file for each category. Each successful load of page 1 overwrites it, so the
         * fallback returns the last successfully loaded first page of that category.
         */
        private final String CACHE_FILE_PATH;
        private String mCategoryId;
        final int mPageNum;

        PozorListItemsListLoader(Context context, String id, int pageNum) {
            super(context);
            mCategoryId = id;
            mPageNum = pageNum;
            // One file name per category id: id "7" gives the class name followed by
            // "7Items.cache". Because the class literal is fixed, a SearchLoader with the same id
            // uses the same file.
            CACHE_FILE_PATH = PozorListItemsListLoader.class.getName() + id + "Items.cache";
        }

        /**
         * Hook for the network call; SearchLoader overrides it with a search request.
         */
        protected PozorListData loadData() throws Exception {
            return PozorApi.loadList(App.getInstance(), mCategoryId, mPageNum);
        }

        /**
         * Never returns null. On failure the result holds the error, and for page 1 the cached
         * items.
         */
        @Override
        public PozorListData loadInBackground() {
            // Starts from a new object so the catch branch has somewhere to put the error and
            // cached items when loadData throws.
            PozorListData data = new PozorListData();
            try {
                data = loadData();
                // Only successful loads of page 1 are cached. A page with no items also overwrites
                // the file.
                if (mPageNum == 1)
                    saveCache(data.getItems());
            } catch (Throwable ex) {
                // For later pages the error result has no items, so onLoadFinished keeps the
                // current list.
                if (mPageNum == 1)
                    data.getItems().addAll(loadCache());
                data.setError(ex);
            }
            return data;
        }

        private void saveCache(List<PozorListItem> items) {
            // openFileOutput with MODE_PRIVATE writes to the app's own storage; try-with-resources
            // closes both streams.
            try (FileOutputStream fos = App.getInstance().openFileOutput(CACHE_FILE_PATH, Context.MODE_PRIVATE);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(items);
            } catch(Throwable e) {
                    e.printStackTrace();
            }
        }

        ArrayList<PozorListItem> loadCache() {
            try (FileInputStream fis = App.getInstance().openFileInput(CACHE_FILE_PATH);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                // When the file does not exist yet, for example before the first successful load,
                // the catch below returns an empty list.
                return (ArrayList<PozorListItem>) ois.readObject();
            }catch(Throwable e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        /**
         * Выдать данные клиенту.
         * Этот метод вызывается, когда данные загружены.
         *
         * @param data the data
         */
        @Override
        public void deliverResult(PozorListData data) {
            // The result is stored even while the loader is stopped, so onStartLoading can deliver
            // it later.
            mResult = data; // store result
            if (isStarted()) {
                // Если загрузчик находится в состоянии "старт", можно выдать результат загрузки.
                super.deliverResult(data);
            }
        }

        /**
         * Обработка запуска загрузки.
         */
        @Override
        protected void onStartLoading() {

            // Если существуют данные
            if (mResult != null) {
                // Загрузка завершена. Доставить результаты еще раз;
                deliverResult(mResult);
            }

            // загружаем, если данные изменились
            // или если это первая загрузка
            if (takeContentChanged() || mResult == null) {
                // загрузка данных в фоновом потоке
                forceLoad();
            }
        }

        /**
         * Обрабатывает остановку загрузчика.
         */
        @Override
        protected void onStopLoading() {
            // Попытка отмены текущей загрузки.
            cancelLoad();
        }

        /**
         * Обрабатывает сброс загрузчика.
         **/
        @Override
        protected void onReset() {
            // Resetting also cancels any load still running.
            super.onReset();
            onStopLoading();
        }
    }

    /**
     * Uses the same background load, cache fallback and delivery as the list loader, but fetches
     * search results. Its query fields come from the Bundle that loadData fills from args.
     */
    public static class SearchLoader extends PozorListItemsListLoader {
        public static final int ID = App.getUniqueIntValue();
        private Bundle args;

        SearchLoader(Context context, String id, int pageNum, Bundle args) {
            super(context, id, pageNum);
            this.args = args;
        }

        @Override
        public PozorListData loadData() throws Exception {
            // Each query field is read by key from args; a missing key is passed as null.
            return PozorApi.search(App.getInstance(),
                    args.getString("PREFIX1_KEY"),
                    args.getString("NUMBER_KEY"),
                    args.getString("PREFIX2_KEY"),
                    args.getString("PREFIX3_KEY"),
                    args.getString("REGION_ID_KEY"),
                    mPageNum);
        }
    }

    /**
     * Callbacks the adapter calls when an item is tapped. onCreate supplies the one implementation
     * here.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(PozorListItem item);

        void onVideoClick(PozorListItem item);

        void onMapClick(PozorListItem item);

        void onJustifyClick(PozorListItem item);

        void onConvictClick(PozorListItem item);
    }
}

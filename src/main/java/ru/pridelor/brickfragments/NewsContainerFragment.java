/*
 * Loads the list of news categories through a loader and gives each category a pager page and an
 * entry in the action-bar drop-down list. onActivityCreated creates both adapters over the shared
 * mBricks list and starts the loader if that list is empty. onLoadFinished adds the received items
 * to mData, and setBricks turns them into bricks, refreshes both adapters and selects the saved
 * page. Choosing a drop-down entry moves the pager. A page change selects the matching drop-down
 * entry and starts that page's firstLoad. After each non-null result, mData is written to a
 * private file on a separate thread.
 */
package ru.pridelor.brickfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.NewsApi;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.NewsCategoryItem;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.bricks.Brick;
import ru.pridelor.bricks.NewsItem;

public class NewsContainerFragment extends BrickFragmentBase
        implements LoaderManager.LoaderCallbacks<ListData> {

    private final String SELECTED_PAGE_KEY = "SELECTED_PAGE_KEY";
    private static final String DATA_KEY = "BrickFragmentListBase.DATA_KEY";
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Wraps the same mBricks list as the pager adapter, so adding bricks and notifying both
     * adapters updates the drop-down and the pages together.
     */
    ArrayAdapter<Brick> mAdapter;
    SmoothProgressBar mProgressBar;
    private int mSelectedPage = 0;
    /**
     * Collects the fetched category items, which setBricks turns into one brick each and saveCache
     * writes out.
     */
    private ListData mData = new ListData();
    private ArrayList<Brick> mBricks = new ArrayList<Brick>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(DATA_KEY)) {
                mData = (ListData) savedInstanceState.getSerializable(DATA_KEY);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            try {
                // Refresh reloads only while no categories are loaded. Otherwise the method
                // returns false and the menu event goes on to other handlers.
                if (mData.getItems().size() == 0) {
                    loadData();
                    return true;
                }

            } catch (Throwable e) {
                AppLog.e(e);
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.news_container, container, false);
        mViewPager = rootView.findViewById(R.id.pager);
        mProgressBar = rootView.findViewById(R.id.smoothPb);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_PAGE_KEY)) {
            mSelectedPage = savedInstanceState.getInt(SELECTED_PAGE_KEY);
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), mBricks);
        initActionBarTabs();
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The fetch starts only when no bricks exist yet, so an instance that already shows its
        // pages does not load again.
        if (mBricks.size() == 0) {
            loadData();
        }
    }

    @Override
    public boolean getActionBarDisplayShowTitleEnabled() {
        return false;
    }

    @Override
    public int getActionBarNavigationMode() {
        return ActionBar.NAVIGATION_MODE_LIST;
    }

    private void initActionBarTabs() {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(getActionBarNavigationMode());
        }

        // ArrayAdapter shows each entry using the brick's toString.
        mAdapter = new ArrayAdapter<>(getActivity(), R.layout.actionbar_list_item, mBricks);

        if (actionBar != null) {
            // The drop-down moves the pager here, and the page listener in setBricks moves the
            // drop-down back, so the two stay on the same index.
            actionBar.setListNavigationCallbacks(mAdapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    mViewPager.setCurrentItem(itemPosition);
                    return true;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_PAGE_KEY, mSelectedPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on a background thread started by onLoadFinished. Any failure is caught and printed, in
     * which case the file is not written.
     */
    private void saveCache() {
        try {
            // Context.MODE_PRIVATE makes each save overwrite the file named by getListName.
            FileOutputStream fstream = getActivity().openFileOutput(getListName(), Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fstream);
            oos.writeObject(mData);
            oos.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts every item to NewsCategoryItem and appends a brick built from its id and title. It
     * runs on each result that reaches it, and onLoadFinished stops returning early once this list
     * is non-empty.
     */
    private void setBricks() {
        for (IListItem i : mData.getItems()) {
            NewsCategoryItem item = (NewsCategoryItem) i;
            mBricks.add(new NewsItem(item.getId().toString(), item.getTitle().toString()));
        }

        // Both adapters must be notified after the bricks are added, or the pager and drop-down
        // would still report the old count.
        mSectionsPagerAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();

        // The listener is attached only once bricks exist, because it casts and loads the page at
        // the selected position.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectedPage = position;
                NewsItemBrickFragment fragment = ((NewsItemBrickFragment) mSectionsPagerAdapter.getItem(position));
                fragment.firstLoad();
                try {
                    if (getActivity() != null &&
                            ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar()
                                .setSelectedNavigationItem(position);
                    }
                } catch (Throwable e) {
                    Log.e("NewsContainerFragment", e.toString());
                }
            }
        });

        // With no categories, no page is selected. With a saved index of 0, setCurrentItem(0) on a
        // pager already at 0 fires no selection event, so that page's firstLoad is called
        // directly.
        if (mData.getItems().size() > 0) {
            mViewPager.setCurrentItem(mSelectedPage);
            if (mSelectedPage == 0) {
                ((NewsItemBrickFragment) mSectionsPagerAdapter.getItem(mSelectedPage)).firstLoad();
            }
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public List<Brick> bricks = null;
        private HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

        SectionsPagerAdapter(FragmentManager fm, ArrayList<Brick> bricks) {
            super(fm);
            this.bricks = bricks;
        }

        @Override
        public Fragment getItem(int position) {
            Brick brick = bricks.get(position);
            if (!fragments.containsKey(brick.getName())) {
                // After recreation the pager's pages come back under the pager adapter's own tags.
                Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
                fragments.put(brick.getName(), restored != null ? restored : brick.createFragment());
            }
            return fragments.get(brick.getName());
        }

        @Override
        public int getCount() {
            return bricks.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return bricks.get(position).getTitle();
        }
    }

    /**
     * Restarting an existing loader forces a new fetch. initLoader is used only the first time,
     * when no loader exists yet.
     */
    public void loadData() {
        setLoading(true);
        Loader<ListData> loader = getLoaderManager().getLoader(ItemsLoader.ID);
        if (loader != null) {
            getLoaderManager().restartLoader(ItemsLoader.ID, null, this);
        } else {
            getLoaderManager().initLoader(ItemsLoader.ID, null, this);
        }

    }

    private void setLoading(boolean loading) {
        if (loading) {
            mProgressBar.progressiveStart();
        } else {
            mProgressBar.progressiveStop();
        }
    }

    @Override
    public Loader<ListData> onCreateLoader(int id, Bundle args) {
        return new ItemsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ListData> loader, ListData data) {
        // The loader hands its result back each time the screen starts again; once the categories
        // are shown, that copy is already in the pages.
        if (mBricks.size() > 0) {
            return;
        }
        // Clearing the exception stops a redelivery of the same object from being logged twice. No
        // bricks are added on error, so a redelivery gets past the early return above.
        if (data != null && data.getEx() != null) {
            AppLog.e(getActivity(), data.getEx());
            data.setEx(null);
        } else if (data != null) {
            mData.getItems().addAll(data.getItems());
        }

        // On error the item list is empty, so this call only attaches the page listener.
        setBricks();

        setLoading(false);

        // The cache holds the accumulated mData rather than this result, and is written off the
        // main thread.
        if (data != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveCache();
                }
            }).start();
        }
    }

    @Override
    public void onLoaderReset(Loader<ListData> loader) {
        setLoading(false);
    }

    /**
     * Static, so it keeps no reference to the fragment. It fetches the categories and turns any
     * exception into a ListData carrying it, so onLoadFinished always gets an object to inspect.
     */
    private static class ItemsLoader extends AsyncTaskLoader<ListData> {

        /**
         * Assigned once, when the class is first initialized, and used as the key for both
         * getLoader and initLoader.
         */
        public static final int ID = App.getUniqueIntValue();
        ListData mResult;

        ItemsLoader(Context context) {
            super(context);
        }

        @Override
        public ListData loadInBackground() {
            try {
                return NewsApi.getCategories(App.getInstance());
            } catch (Throwable e) {
                ListData data = new ListData();
                data.setEx(e);
                return data;
            }
        }

        /**
         * Keeps the result in mResult so onStartLoading can hand it over again, and passes it to
         * the callbacks only while the loader is started.
         */
        @Override
        public void deliverResult(ListData data) {
            if (isReset()) {
                if (data != null) {
                    onReleaseResources();
                }
            }
            mResult = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            if (data != null) {
                onReleaseResources();
            }
        }

        /**
         * Hands over any cached result at once, and fetches anew only when none exists or a
         * content change was flagged.
         */
        @Override
        protected void onStartLoading() {
            if (mResult != null) {
                deliverResult(mResult);
            }

            if (takeContentChanged() || mResult == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void onCanceled(ListData data) {
            super.onCanceled(data);
            onReleaseResources();
        }

        /**
         * Stops loading and drops the cached result, so the next start fetches again.
         */
        @Override
        protected void onReset() {
            super.onReset();

            onStopLoading();

            if (mResult != null) {
                onReleaseResources();
                mResult = null;
            }
        }

        /**
         * Empty hook, because the loader holds nothing that needs freeing.
         */
        protected void onReleaseResources() {
        }
    }
}

/*
 * Shows six forum sections as swipeable pages and keeps each page's fragment in a map owned by the
 * adapter, keyed by the section's brick name. onActivityCreated restores the saved page index,
 * attaches the adapter and then selects that page. Selecting a page starts that page's first load,
 * so a list fetches its data only once it is shown. The current index is written back to the saved
 * state, and reloadData is passed on to whichever page is visible. Each page is cast to
 * TopicItemListFragment, so every brick here must create that type.
 */
package ru.pridelor.brickfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pridelor.R;
import ru.pridelor.bricks.AutoForum;
import ru.pridelor.bricks.Brick;

public class HotTopicsTabsFragment extends BrickFragmentBase {

    /**
     * Both fields are set in onCreateView and onActivityCreated, so reloadData and the page
     * listener must only run after those calls.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private final String SELECTED_PAGE_KEY = "SELECTED_PAGE_KEY";
    /**
     * Holds the index of the page last selected in the pager, starting at 0, and is stored under
     * SELECTED_PAGE_KEY.
     */
    private int mSelectedPage = 0;

    public HotTopicsTabsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hot_topics_tabs_fragment, container, false);
        mViewPager = rootView.findViewById(R.id.pager);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_PAGE_KEY)) {
            mSelectedPage = savedInstanceState.getInt(SELECTED_PAGE_KEY);
        }

        // The child fragment manager makes the page fragments children of this fragment, which is
        // also where getItem looks for pages it restores.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Move off page 0 first so that selecting it below fires onPageSelected
        if (mSelectedPage == 0) {
            mViewPager.setCurrentItem(1);
        }

        // The listener is attached before setCurrentItem below, so the final selection fires it.
        // For example, with a saved index of 3 the pager moves from 0 to 3 and page 3 loads.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectedPage = position;
                // getItem returns the cached instance, so firstLoad reaches the same fragment
                // object the pager holds, not a fresh copy.
                TopicItemListFragment fragment = ((TopicItemListFragment) mSectionsPagerAdapter.getItem(position));
                fragment.firstLoad();
            }
        });
        mViewPager.setCurrentItem(mSelectedPage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_PAGE_KEY, mSelectedPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public List<Brick> bricks = new ArrayList<Brick>();
        private HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            bricks.add(new AutoForum("1"));
            bricks.add(new AutoForum("2"));
            bricks.add(new AutoForum("3"));
            bricks.add(new AutoForum("4"));
            bricks.add(new AutoForum("5"));
            bricks.add(new AutoForum("7"));
        }

        @Override
        public Fragment getItem(int position) {
            Brick brick = bricks.get(position);
            // The cache is keyed by brick name, so two bricks with the same name would share one
            // fragment.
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

    @Override
    public void reloadData() {
        // The cast and lookup follow the same cache as the pager, so the reload goes to the page
        // the user currently sees.
        TopicItemListFragment fragment = ((TopicItemListFragment) mSectionsPagerAdapter.getItem( mViewPager.getCurrentItem()));
        fragment.reloadData();
    }
}

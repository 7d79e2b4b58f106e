/*
 * Shows a swipeable pager of category pages with a search action in the options menu and a button
 * that opens the screen for adding a message. There is one page per category, built from two
 * parallel string-array resources. The search action opens a dialog whose result comes back
 * through onActivityResult and starts the search screen with the dialog's extras. The selected
 * page index lives in mSelectedPage; it is saved in the state bundle, read back in
 * onActivityCreated, and updated by the pager listener, which also triggers the first load of each
 * page it selects. reloadData forwards to the list fragment on the current page.
 */
package ru.pridelor.pozor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pridelor.R;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.bricks.Brick;
import ru.pridelor.bricks.Pozor;

public class PozorCategoriesFragment extends BrickFragmentBase {

    public static BrickFragmentBase newInstance(Bundle arguments) {
        BrickFragmentBase fragment = new PozorCategoriesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Bundle key under which onSaveInstanceState stores mSelectedPage and onActivityCreated reads
     * it back.
     */
    private final String SELECTED_PAGE_KEY = "SELECTED_PAGE_KEY";
    /**
     * Request code given to the search dialog as its target request code; onActivityResult acts
     * only on results that carry this code.
     */
    private final int SEARCH_REQUEST_CODE = 133;

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * Index of the pager page last selected; 0 doubles as the starting value, which
     * onActivityCreated handles as a special case.
     */
    private int mSelectedPage = 0;

    public PozorCategoriesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so mSelectedPage is kept across rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.add("Поиск")
                .setIcon(android.R.drawable.ic_menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // An earlier dialog with the same tag is removed in the same transaction, so only
                // one search dialog is shown at a time; the back-stack entry lets Back undo the
                // transaction.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    transaction.remove(prev);
                }
                transaction.addToBackStack(null);
                DialogFragment newFragment = SearchDialogFragment.newInstance(new Bundle());
                // Setting this fragment as target with SEARCH_REQUEST_CODE is what routes the
                // dialog's result to onActivityResult below.
                newFragment.setTargetFragment(PozorCategoriesFragment.this, SEARCH_REQUEST_CODE);
                newFragment.show(transaction, "dialog");
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Intent searchIntent = new Intent(getActivity(), PozorSearchActivity.class);
            // On RESULT_OK, the extras returned by the dialog are passed on unchanged as the
            // search screen's input.
            searchIntent.putExtras(data.getExtras());
            startActivity(searchIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pozor_categories, container, false);
        mViewPager = rootView.findViewById(R.id.pager);
        rootView.findViewById(R.id.post_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addNoteIntent = new Intent(getActivity(), AddPozorActivity.class);
                startActivity(addNoteIntent);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved index wins; otherwise the field keeps its current value, which for a retained
        // instance may already be set.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_PAGE_KEY)) {
            mSelectedPage = savedInstanceState.getInt(SELECTED_PAGE_KEY);
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The pager starts on page 0 and the listener is attached only afterwards, so a move to
        // page 0 would not be a change. Jumping to page 1 first makes the later setCurrentItem(0)
        // a real change, and onPageSelected(0) then calls firstLoad on the first page. For a saved
        // index of, say, 2, the move from 0 to 2 already fires it.
        if (mSelectedPage == 0) {
            mViewPager.setCurrentItem(1);
        }
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectedPage = position;
                // getItem returns the fragment cached in the adapter's map, or creates and caches
                // one, so firstLoad runs on that instance.
                PozorListFragment pozor = (PozorListFragment) mSectionsPagerAdapter.getItem(position);
                pozor.firstLoad();
            }
        });
        mViewPager.setCurrentItem(mSelectedPage);
        // Notifying the adapter and toggling visibility asks the pager to lay out and redraw with
        // the restored page.
        mSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_PAGE_KEY, mSelectedPage);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void reloadData() {
        // Works only after onActivityCreated has created the adapter; before that
        // mSectionsPagerAdapter is null.
        PozorListFragment pozor = (PozorListFragment) mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
        pozor.reloadData();
    }

    /**
     * Supplies one page per category and keeps one fragment per category name in a map, so
     * repeated getItem calls return the same instance.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public List<Brick> bricks = new ArrayList<>();
        private HashMap<String, Fragment> fragments;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            // The two arrays are paired by index: cats[i] is the category value and entries[i] its
            // title. entries must have at least as many elements as cats, or the loop throws.
            String[] entries = getResources().getStringArray(R.array.pozor_category_entries);
            String[] cats = getResources().getStringArray(R.array.pozor_category_values);
            for (int i = 0; i < cats.length; i++) {
                bricks.add(new Pozor(cats[i], entries[i]));
            }
            fragments = new HashMap<>();
            // After a rotation or restore the fragment manager already holds the pages it shows;
            // they are kept, so getItem hands out those and not new ones.
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof BrickFragmentBase) {
                    // Pages are keyed by getListName, while getItem looks them up by
                    // brick.getName(); a restored page is reused only when the two strings match.
                    fragments.put(((BrickFragmentBase) fragment).getListName(), fragment);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            Brick brick = bricks.get(position);

            // A fragment is created at most once per category name; two categories with the same
            // name would share one fragment.
            if (!fragments.containsKey(brick.getName())) {
                fragments.put(brick.getName(), brick.createFragment());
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
}

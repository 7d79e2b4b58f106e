/*
 * Shows the forum structure as an expandable list and opens a topic list when a child row is
 * clicked. A private loader fetches the structure in the background and caches the result across
 * restarts. The base list fragment drives loading and calls back to build the ForumAdapter, attach
 * it and refresh it.
 */
package ru.pridelor.forum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;

import ru.pridelor.App;
import ru.pridelor.R;
import ru.pridelor.api.ForumApi;
import ru.pridelor.api.classes.ForumItem;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.brickfragments.BrickFragmentListBase;

public class ForumFragment extends BrickFragmentListBase implements ExpandableListView.OnChildClickListener{
	
	private ForumAdapter mAdapter;

	/**
	 * No BaseAdapter is supplied. The list gets the expandable ForumAdapter built in initAdapter
	 * and attached in setListViewAdapter.
	 */
	@Override
	protected BaseAdapter createAdapter() {
		return null;
	}

	@Override
	protected AsyncTaskLoader<ListData> createLoader(int id, Bundle args) {
		// Only this fragment's loader id produces a loader; any other id gets null.
		if (id == ItemsLoader.ID) {
			return new ItemsLoader(getActivity(), null);
		} 
		return null;
	}

	@Override
	public void onLoadMore(int visibleItemCount, int totalItemCount) {

	}

	@Override
	protected int getLoaderId() {
		return ItemsLoader.ID;
	}

	@Override
	protected void notifyDataSetChanged() {
		// initAdapter must have run first, or mAdapter is still null here.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void setListViewAdapter() {
		ExpandableListView lv = (ExpandableListView) getAbsListView();
		lv.setAdapter(mAdapter);
	}

	@Override
	protected void initAdapter() {
		mAdapter = new ForumAdapter(getActivity(), getData());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires forum_fragment to contain an ExpandableListView as its list.
        ExpandableListView lv = (ExpandableListView) getAbsListView();
        lv.setOnChildClickListener(this);
		return view;
	}

    @Override
    protected int getViewResourceId() {
        return R.layout.forum_fragment;
    }

	public static BrickFragmentBase newInstance() {
		return new ForumFragment();
	}
	
	private static class ItemsLoader extends AsyncTaskLoader<ListData> {
		/**
		 * Assigned once when the class is initialised, so every instance of the loader shares this
		 * id.
		 */
		public static final int ID = App.getUniqueIntValue();
		ListData mResult;
		private Bundle args;
		
		ItemsLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}
		
		public Bundle getArgs() {
			return args;
		}
		
		@Override
		public ListData loadInBackground() {
			try {
				// Any Throwable, errors included, becomes a ListData carrying the exception, so
				// the loader always delivers a result.
				return ForumApi.getStruct(App.getInstance());
			} catch (Throwable e) {
	            ListData listData = new ListData();
	            listData.setEx(e);
	            return listData;
			}
		}

		@Override
		public void deliverResult(ListData data) {
	        if (isReset() && data != null) {
	            onReleaseResources();
	        }
	        // The result is cached so onStartLoading can hand it back without a new request.
	        mResult = data;
	        // Results reach the base loader only while started; a stopped loader just keeps them
	        // cached.
	        if (isStarted()) {
	            super.deliverResult(data);
	        }
	        if (data != null) {
	            // onReleaseResources has an empty body, so this and the other release calls free
	            // nothing.
	            onReleaseResources();
	        }
		}

		@Override
		protected void onStartLoading() {
	        if (mResult != null) {
	            deliverResult(mResult);
	        }
	        // The first start finds nothing cached and forces a load. A later start redelivers the
	        // cached structure and reloads only if the content was marked changed.
	        if (takeContentChanged() || mResult == null) {
	            forceLoad();
	        }
		}

	    @Override protected void onStopLoading() {
	        cancelLoad();
	    }
	    
	    @Override
	    public void onCanceled(ListData data) {
	        super.onCanceled(data);
	        onReleaseResources();
	    }

	    @Override 
		protected void onReset() {
	        // Reset stops loading and drops the cache, so the next start fetches again.
	        super.onReset();
	        onStopLoading();
	        if (mResult != null) {
	            onReleaseResources();
	            mResult = null;
	        }
	    }

	    protected void onReleaseResources() {}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Positions are resolved through the adapter's group and child lists. Returning true marks
		// the click as handled.
		ForumItem forumItem = (ForumItem) mAdapter.getChild(groupPosition, childPosition);
		ForumTopicsActivity.startActivity(getActivity(), forumItem.getTitle(), forumItem.getUrl());
		return true;
	}
}

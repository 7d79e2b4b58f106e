/*
 * Shows cached topics at once and fetches page 1 only when its tab asks. firstLoad can come before
 * the fragment has an activity: it then sets start, and the activity-created hook runs the load.
 */
package ru.pridelor.brickfragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import ru.pridelor.R;
import ru.pridelor.api.classes.TopicListItem;
import ru.pridelor.topic.TopicActivity;

/**
 * A list of topics shown as a pager tab. It loads lazily when its tab is selected, through
 * firstLoad; a tap opens the topic.
 */
public abstract class TopicItemListFragment extends BrickFragmentListBase {
    private Boolean start = false;

    @Override
    protected void onBrickFragmentListBaseActivityCreated(Bundle savedInstanceState) {
        // Only an empty list is filled, so a list that still has items is not reloaded over them.
        if (getData().getItems().size() == 0) {
            loadCache();
            if (start) {
                firstLoad();
            }
        }
    }

    public void firstLoad() {
        if (getActivity() == null) {
            start = true;
            return;
        }
        loadData(1, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The row id is used as the adapter position, so an id below zero or past the last item is
        // ignored.
        if (id < 0 || getAdapter().getCount() <= id) {
            return;
        }
        TopicListItem topic = (TopicListItem) getAdapter().getItem((int) id);
        TopicActivity.startActivity(getActivity(), topic.getPostLink(), topic.getId(), topic.getTitle());
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ListAdapter(getActivity(), getData().getItems());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_fragment;
    }
}

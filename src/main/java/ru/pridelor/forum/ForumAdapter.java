/*
 * Shows forum items from a ListData as a two-level expandable list. Category items become groups.
 * Each group's children are the non-category items nested under it at any depth, flattened
 * depth-first. Group and non-category lists are cached lazily and rebuilt after
 * notifyDataSetChanged clears them. Child rows choose one of three layouts by the item's level.
 */
package ru.pridelor.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pridelor.R;
import ru.pridelor.api.classes.ForumItem;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.interfaces.IListItem;

class ForumAdapter extends BaseExpandableListAdapter {
    private ListData data;
    /**
     * Cache of every non-category item in data order. It is filled on first use and emptied by
     * notifyDataSetChanged.
     */
    private ArrayList<ForumItem> children = new ArrayList<ForumItem>();
    /**
     * Cache of category items in data order. It is filled on first use and emptied by
     * notifyDataSetChanged.
     */
    private ArrayList<ForumItem> groups = new ArrayList<ForumItem>();

    private ArrayList<ForumItem> getGroups() {
        // An empty cache is treated as unfilled, so data with no categories is rescanned on every
        // call.
        if (groups.size() == 0) {
            for (IListItem item : data.getItems()) {
                ForumItem forumItem = (ForumItem) item;
                if (!forumItem.isCategory()) continue;
                groups.add(forumItem);
            }
        }
        return groups;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing both caches before the base notification makes the next getter read the current
        // data instead of stale lists.
        children.clear();
        groups.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Builds a new list on each call, so getChildrenCount and getChild both redo the full
     * traversal for the group.
     */
    private ArrayList<ForumItem> getChildren(int groupPosition) {
        ForumItem parent = (ForumItem) getGroup(groupPosition);
        ArrayList<ForumItem> list = new ArrayList<ForumItem>();
        getChildren(parent, list);
        return list;
    }

    /**
     * Depth-first walk: each item whose category id equals the parent's id is added, and its own
     * descendants follow it at once. For example, for group id 1 with items A (category 1, id 5),
     * B (category 5) and C (category 1), the list is A, B, C.
     */
    private void getChildren(ForumItem parent, ArrayList<ForumItem> list) {
        for (ForumItem forumItem : getChildren()) {
            if (forumItem.getCategoryId() != parent.getIdInt()) continue;
            list.add(forumItem);
            getChildren(forumItem, list);
        }
    }

    private ArrayList<ForumItem> getChildren() {
        if (children.size() == 0) {
            for (IListItem item : data.getItems()) {
                ForumItem forumItem = (ForumItem) item;
                if (forumItem.isCategory()) continue;
                children.add(forumItem);
            }
        }
        return children;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Child levels 1 to 3 map to view types 0 to 2, matching the three types reported by
        // getChildTypeCount; levels must stay in that range.
        return ((ForumItem) getChild(groupPosition, childPosition)).getLevel() - 1;
    }

    public class ViewHolder {
        public TextView text;
    }

    private final LayoutInflater inflater;

    ForumAdapter(Context context, ListData data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    //functions to get child, group count, view;
    @Override
    public int getGroupCount() {
        return getGroups().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildren(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroups().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.forum_index_item, parent, false);
            holder = new ViewHolder();
            // The holder keeps the text1 view so recycled rows skip the lookup.
            holder.text = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ForumItem group =  (ForumItem) getGroup(groupPosition);
        holder.text.setText(group.getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int elType = getChildType(groupPosition, childPosition);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The view type picks the layout, so recycled views are only reused for rows of the
            // same level.
            switch(elType) {
                case 0: convertView = inflater.inflate(R.layout.forum_item, parent, false); break;
                case 1: convertView = inflater.inflate(R.layout.forum_sub_item, parent, false); break;
                case 2: convertView = inflater.inflate(R.layout.forum_sub_sub_item, parent, false); break;
            }
            holder.text = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ForumItem forumItem = (ForumItem) getChild(groupPosition, childPosition);
        if (forumItem != null) {
            holder.text.setText(forumItem.getTitle());
        }
        return convertView;
    }

    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

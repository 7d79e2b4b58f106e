/*
 * Adapts a list of IListItem to rows of R.layout.list_item, filling four text views per row and
 * hiding any that has nothing to show.
 */
package ru.pridelor.brickfragments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pridelor.R;
import ru.pridelor.api.interfaces.IListItem;

/**
 * One row per item: getTopLeft and getTopRight on the top line, then getMain and getSubMain.
 * Empty parts are hidden. The item id is its position, as the click handlers expect.
 */
public class ListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * The caller's own list, not a copy, so items it adds or removes appear once the list view
     * redraws.
     */
    private final ArrayList<IListItem> mData;

    public ListAdapter(Context context, ArrayList<IListItem> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. All four text views are set again below, so no text or
        // visibility is left from the item the row showed before.
        View row = convertView != null ? convertView : mInflater.inflate(R.layout.list_item, parent, false);
        IListItem item = mData.get(position);
        setText(row, R.id.top_left, item.getTopLeft());
        setText(row, R.id.top_right, item.getTopRight());
        setText(row, android.R.id.text1, item.getMain());
        setText(row, android.R.id.text2, item.getSubMain());
        return row;
    }

    private static void setText(View row, int id, CharSequence text) {
        TextView textView = row.findViewById(id);
        textView.setText(text);
        // GONE rather than INVISIBLE, so an empty part takes no space. For example, a null
        // getTopRight hides that view, and the top line holds only getTopLeft.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}

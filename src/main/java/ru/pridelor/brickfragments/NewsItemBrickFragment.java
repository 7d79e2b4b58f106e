/*
 * Shows the news list for one category, whose id comes from the fragment arguments and is passed
 * through the loader bundle to NewsApi. Loading is deferred until firstLoad is called, which the
 * container does when this page is selected. If that happens before the fragment has an activity,
 * the start flag is set and the load runs once the activity is created, after the cache has been
 * tried. Rows use two layouts depending on whether the item has an image URL, and a tap opens
 * NewsActivity for that item.
 */
package ru.pridelor.brickfragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import ru.pridelor.App;
import ru.pridelor.R;
import ru.pridelor.api.NewsApi;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.NewsItem;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.news.NewsActivity;

public class NewsItemBrickFragment extends BrickFragmentListBase
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String BLOCK_MAIN_ID_KEY = "NewsItemBrickFragment.BLOCK_MAIN_ID_KEY";
    /**
     * Set by firstLoad when it is called before an activity exists, so the deferred load can run
     * in onBrickFragmentListBaseActivityCreated.
     */
    private Boolean start = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public static BrickFragmentBase newInstance(Bundle args) {
        BrickFragmentBase fragment = new NewsItemBrickFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Bundle getLoadArgs() {
        Bundle args = new Bundle();
        String blockId = Args.getString(BLOCK_MAIN_ID_KEY);
        args.putString(BLOCK_MAIN_ID_KEY, blockId);
        return args;
    }

    @Override
    protected void onBrickFragmentListBaseActivityCreated(Bundle savedInstanceState) {
        // The cache read and the deferred first load happen only while the list is empty, so items
        // that are already loaded are not fetched again.
        if (getData().getItems().size() == 0) {
            loadCache();
            if (start) {
                firstLoad();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // getItemId returns the position, so id is the list index. Ids outside 0 to count-1, such
        // as -1, are ignored.
        if (id < 0 || getAdapter().getCount() <= id) {
            return;
        }

        Object item = getAdapter().getItem((int)id);
        if (item == null) {
            return;
        }
        NewsItem newsItem = (NewsItem) item;
        NewsActivity.startActivity(getActivity(), newsItem.getUrl(), newsItem.getId(), newsItem.getTitle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String blockId = Args.getString(BLOCK_MAIN_ID_KEY);
        outState.putString(BLOCK_MAIN_ID_KEY, blockId);
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter reads the same item list that getData holds, so it shows whatever is added
        // to that list.
        return new ListAdapter(getActivity(),
                App.getInstance().getImageLoader(), getData().getItems());
    }

    public void firstLoad() {
        if (getActivity() == null) {
            start = true;
            return;
        }
        // Page 1 is requested here, and the page number reaches loadData under PAGE_KEY.
        loadData(1, true);
    }

    @Override
    protected ListData loadData(Bundle args) throws Exception {
        return NewsApi.getCategoryNews(App.getInstance(),
                args.getString(BLOCK_MAIN_ID_KEY), args.getInt(PAGE_KEY));
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_fragment;
    }

    public class ListAdapter extends BaseAdapter {
        /**
         * View types must run from 0 to getViewTypeCount()-1, so these two values go with the
         * count of 2 below.
         */
        private final int WITH_IMAGE_VIEW = 0;
        private final int WITHOUT_IMAGE_VIEW = 1;

        class ViewHolder {
            TextView title_text;
            TextView data_text;
            TextView post_text;
            ImageView imageView;
            int viewType;
        }

        private final LayoutInflater mInflater;
        protected ArrayList<? extends IListItem> mData;
        private ImageLoader imageLoader;

        ListAdapter(Context context, ImageLoader imageLoader, ArrayList<? extends IListItem> data) {
            this.imageLoader = imageLoader;
            mInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
        }

        @Override
        public int getItemViewType(int position) {
            // An item with no image URL gets the text-only layout.
            NewsItem item = (NewsItem) getItem(position);
            if (item.getImgUrl() == null) {
                return WITHOUT_IMAGE_VIEW;
            }
            return WITH_IMAGE_VIEW;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is what onItemClick relies on to index the
            // list.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final int type = getItemViewType(position);
            ViewHolder viewHolder;

            // ListView passes a recycled view only of the same view type, so a reused holder
            // always matches its layout. imageView stays null for text-only rows, which never
            // reach displayImage.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                if (type == WITH_IMAGE_VIEW) {
                    convertView = mInflater.inflate(R.layout.news_item, parent, false);
                    viewHolder.imageView = convertView.findViewById(R.id.comments);
                } else {
                    convertView = mInflater.inflate(R.layout.news_item_without_image, parent, false);
                }
                viewHolder.viewType = type;
                viewHolder.title_text = convertView.findViewById(R.id.title_text);
                viewHolder.post_text = convertView.findViewById(R.id.post_text);
                viewHolder.data_text = convertView.findViewById(R.id.data_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            NewsItem item = (NewsItem) mData.get(position);

            viewHolder.title_text.setText(item.getTitle());
            viewHolder.post_text.setText(item.getText());
            viewHolder.data_text.setText(item.getDate());

            // The image view is hidden while loading and shown on completion. If loading fails or
            // is cancelled, it stays hidden.
            if(item.getImgUrl() != null) {
                imageLoader.displayImage(item.getImgUrl(), viewHolder.imageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
            return convertView;
        }
    }
}

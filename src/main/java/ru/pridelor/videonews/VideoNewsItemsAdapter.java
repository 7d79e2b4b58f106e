/*
 * Shows video news items in a RecyclerView by data binding. Each row gets a view model that wraps
 * its item, plus a click handler. The handler passes item taps, like, dislike and play actions to
 * the listener from the list fragment. A static binding adapter loads row images from a URL,
 * showing the error drawable for items without one.
 */
package ru.pridelor.videonews;

import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.pridelor.R;
import ru.pridelor.api.classes.VideoNewsListItem;
import ru.pridelor.databinding.VideoNewsListItemBinding;

public class VideoNewsItemsAdapter extends RecyclerView.Adapter<VideoNewsItemsAdapter.ViewHolder> {

    /**
     * This is the same list object the fragment fills, so it must be changed in place and then
     * notified.
     */
    private final List<VideoNewsListItem> mValues;
    private final VideoNewsListFragment.OnListFragmentInteractionListener mListener;

    VideoNewsItemsAdapter(List<VideoNewsListItem> items, VideoNewsListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_news_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final VideoNewsListItem item = mValues.get(position);
        // A new view model is made on every bind, so a recycled row always shows the item at its
        // current position.
        holder.mBinding.setItem(new VideoNewsListItemViewModel(item));
        holder.mBinding.setClickHandler(new ItemClickHandler() {
            @Override
            public void onItemClick(View view) {
                // The item is read from the binding at click time, not captured from the position.
                // A recycled holder therefore reports the item it shows now.
                mListener.onListFragmentInteraction(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onLikeClick(View view) {
                mListener.onLike(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onDislikeClick(View view) {
                mListener.onDislike(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onPlayVideoClick(View view) {
                mListener.onPlayVideo(holder.mBinding.getItem().getItem());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Used by layouts through the "imageUrl" and "error" attributes. Both must be set, because the
     * annotation lists both.
     */
    @BindingAdapter({"imageUrl", "error"})
    public static void loadImage(ImageView view, String imageUrl, Drawable error) {
        // Picasso refuses an empty path, which an item without a picture has.
        if (TextUtils.isEmpty(imageUrl)) {
            // Cancelling first stops an earlier load for a recycled view from replacing the error
            // drawable set here.
            Picasso.with(view.getContext()).cancelRequest(view);
            view.setImageDrawable(error);
            return;
        }
        Picasso.with(view.getContext())
                .load(imageUrl)
                .error(error)
                .into(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        VideoNewsListItemBinding mBinding;

        public ViewHolder(View view) {
            super(view);
            // Binds the view already inflated in onCreateViewHolder, so the row layout must be a
            // data-binding layout.
            mBinding = DataBindingUtil.bind(view);
        }
    }

    public interface ItemClickHandler {
        void onItemClick(View view);
        void onLikeClick(View view);
        void onDislikeClick(View view);
        void onPlayVideoClick(View view);
    }
}

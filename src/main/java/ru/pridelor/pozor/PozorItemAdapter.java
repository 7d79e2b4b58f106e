/*
 * Binds a list of items to rows of the pozor_item layout through data binding. Each bound row gets
 * a fresh view model wrapping its item, plus a click handler that forwards one of five actions to
 * the listener. The handler reads the item back from the binding when the click happens. A static
 * binding adapter loads row images with Picasso, falling back to an error drawable.
 */
package ru.pridelor.pozor;

import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.pridelor.R;
import ru.pridelor.api.classes.PozorListItem;
import ru.pridelor.databinding.PozorItemBinding;

/**
 * {@link RecyclerView.Adapter} that displays {@link PozorListItem}s and forwards clicks to the
 * specified {@link PozorListFragment.OnListFragmentInteractionListener}.
 */
public class PozorItemAdapter extends RecyclerView.Adapter<PozorItemAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied, so changes the caller makes become visible once
     * the adapter is notified.
     */
    private final List<PozorListItem> mValues;
    private final PozorListFragment.OnListFragmentInteractionListener mListener;

    public PozorItemAdapter(List<PozorListItem> items, PozorListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pozor_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PozorListItem item = mValues.get(position);
        // Handlers read the item from the binding at click time rather than capturing position, so
        // a recycled holder reports the item it currently shows.
        holder.mBinding.setItem(new PozorItemViewModel(item));
        holder.mBinding.setClickHandler(new ItemClickHandler() {
            @Override
            public void onItemClick(View v) {
                // A plain row click is reported as onListFragmentInteraction; each of the other
                // handler methods maps to the listener method of the matching name.
                mListener.onListFragmentInteraction(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onVideoClick(View v) {
                mListener.onVideoClick(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onMapClick(View v) {
                mListener.onMapClick(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onJustifyClick(View v) {
                mListener.onJustifyClick(holder.mBinding.getItem().getItem());
            }

            @Override
            public void onConvictClick(View v) {
                mListener.onConvictClick(holder.mBinding.getItem().getItem());
            }

        });
    }

    /**
     * Used by layouts that set both the imageUrl and error attributes on an ImageView; Picasso
     * loads the URL into the view and shows errorDrawable if loading fails.
     */
    @BindingAdapter({"imageUrl", "error"})
    public static void loadImage(ImageView view, String url, Drawable errorDrawable) {
        Picasso.with(view.getContext()).load(url).error(errorDrawable).into(view);
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size, so an empty list shows no rows.
        return mValues.size();
    }

    public interface ItemClickHandler {

        void onItemClick(View v);
        void onVideoClick(View v);
        void onMapClick(View v);
        void onJustifyClick(View v);
        void onConvictClick(View v);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        PozorItemBinding mBinding;

        public ViewHolder(View view) {
            super(view);
            // bind returns the generated PozorItemBinding because the view is inflated from
            // pozor_item in onCreateViewHolder.
            mBinding = DataBindingUtil.bind(view);
        }
    }
}

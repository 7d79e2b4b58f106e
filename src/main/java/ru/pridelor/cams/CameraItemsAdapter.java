/*
 * RecyclerView adapter over a camera list owned by the caller. Each row is inflated from a layout
 * and bound through data binding to a view model and a click handler. A click forwards the row's
 * current item to the listener. A static binding adapter loads image URLs with Picasso and shows
 * the given drawable on failure.
 */
package ru.pridelor.cams;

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
import ru.pridelor.api.classes.CameraItem;
import ru.pridelor.databinding.CameraItemBinding;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CameraItem} and makes a call to the
 * specified {@link CameraItemsFragment.OnListFragmentInteractionListener}.
 */
public class CameraItemsAdapter extends RecyclerView.Adapter<CameraItemsAdapter.ViewHolder> {

	/**
	 * The list is stored by reference, not copied, so the fragment can clear and refill this same
	 * list and then call notifyDataSetChanged.
	 */
	private final List<CameraItem> mValues;
	private final CameraItemsFragment.OnListFragmentInteractionListener mListener;

	CameraItemsAdapter(List<CameraItem> items, CameraItemsFragment.OnListFragmentInteractionListener listener) {
		mValues = items;
		mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.camera_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final CameraItem item = mValues.get(position);

		holder.mBinding.setItem(new CameraItemViewModel(item));
		holder.mBinding.setClickHandler(new ItemClickHandler() {
			@Override
			public void onItemClick(View view) {
				// Reads the item from the binding at click time instead of from the captured
				// local, so a recycled holder reports the item it shows now.
				mListener.onListFragmentInteraction(holder.mBinding.getItem().getItem());
			}
		});

	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		CameraItemBinding mBinding;

		public ViewHolder(View view) {
			super(view);
			// bind attaches a binding to the already inflated view, so the row layout must be a
			// data-binding layout.
			mBinding = DataBindingUtil.bind(view);
		}
	}

	public interface ItemClickHandler {
		void onItemClick(View view);
	}

	/**
	 * Used by binding expressions that set both the imageUrl and the error attribute on an
	 * ImageView.
	 */
	@BindingAdapter({"imageUrl", "error"})
	public static void loadImage(ImageView view, String url, Drawable error) {
		Picasso.with(view.getContext()).load(url).error(error).into(view);
	}
}

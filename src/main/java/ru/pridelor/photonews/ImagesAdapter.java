/*
 * Supplies the pages of a ViewPager showing attached photos, one page per item of a list it shares
 * with its owner. Each page loads the item's local file through the shared image loader and shows
 * a progress bar while the item's state is 0. Taps on the image and on the delete button go to the
 * listener with the page's index, so the listener must be set before any tap arrives.
 */
package ru.pridelor.photonews;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import ru.pridelor.R;
import ru.pridelor.probki.AttachItem;

public class ImagesAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<View>();



    /**
     * Same list object the caller passed in, so the caller's additions and removals show up in
     * getCount.
     */
    protected ArrayList<AttachItem> mData;

    /**
     * Fraction of the pager width each page takes; the default 0.3 fits a little over three pages.
     */
    private float mPageWidth = 0.3f;

    private ListImageLoader mImageLoader = ListImageLoader.getInstance();

    private final LayoutInflater mInflater;

    private IAdapterListener mListener;

    public ImagesAdapter(Context context, ArrayList<AttachItem> attachItems) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = attachItems;
    }


    public void setAdapterListener(IAdapterListener adapterListener) {
        this.mListener = adapterListener;
    }

    @Override
    public float getPageWidth(int position) {
        return mPageWidth;
    }

    public void setPageWidth(float pageWidth) {
        mPageWidth = pageWidth;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }



    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = mInflater.inflate(R.layout.photo_attachment_item, container, false);
        AttachItem item = mData.get(position);
        ImageView imageView = view.findViewById(R.id.btnAttachImage);
        File file = new File(item.getFilePath());
        String uri = Uri.decode(Uri.fromFile(file).toString());
        mImageLoader.displayImage(uri, imageView);
        // position is fixed when the page is built, so after the list changes the pages must be
        // rebuilt for taps to report the right index.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(position);
            }
        });

        // Progress is shown only while the item is still in state 0
        View progressView = view.findViewById(R.id.progressBar3);
        progressView.setVisibility(item.getState() != 0 ? View.GONE : View.VISIBLE);

        View deleteImageButton = view.findViewById(R.id.delete_image_button);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDeleteClick(position);
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == o;
    }


    public interface IAdapterListener {
        void onDeleteClick(int position);
        void onItemClick(int currentItem);
    }
}

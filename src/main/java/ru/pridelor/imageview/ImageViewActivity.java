package ru.pridelor.imageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.pridelor.App;
import ru.pridelor.BaseActivity;
import ru.pridelor.R;

/**
 * Pages through images given as web URLs or local file paths; the subtitle shows "i / n".
 */
public class ImageViewActivity extends BaseActivity {

    /**
     * The same keys name the intent extras and, for the index, the saved state.
     */
    protected static final String IMAGE_URLS_KEY = "IMAGE_URLS_KEY";
    protected static final String SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY";

    protected ArrayList<String> mUrls;
    private ViewPager mPager;

    public static void startActivity(Context context, String url) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        // A single image opens at index 0, so its subtitle reads "1 / 1".
        startActivity(context, urls, 0);
    }

    public static void startActivity(Context context, ArrayList<String> urls, int position) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putExtra(IMAGE_URLS_KEY, urls);
        intent.putExtra(SELECTED_INDEX_KEY, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        mUrls = getIntent().getStringArrayListExtra(IMAGE_URLS_KEY);
        // Without the extra the list is empty, and the pager shows no pages.
        if (mUrls == null)
            mUrls = new ArrayList<>();
        // Saved state wins over the intent, so after rotation the viewer stays on the page the
        // user moved to, not the one it was opened at.
        int position = savedInstanceState != null
                ? savedInstanceState.getInt(SELECTED_INDEX_KEY)
                : getIntent().getIntExtra(SELECTED_INDEX_KEY, 0);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new ImagesPagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSubtitle(position);
            }
        });
        // ViewPager clamps an out-of-range index. With 3 urls, position 7 becomes item 2.
        mPager.setCurrentItem(position);
        // Reads the pager's item rather than position, so the clamped value is shown, for example
        // "3 / 3". It is set directly so the subtitle is right even if no page-selected event
        // arrives for the first page.
        updateSubtitle(mPager.getCurrentItem());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_INDEX_KEY, mPager.getCurrentItem());
    }

    protected int getLayoutResId() {
        return R.layout.activity_image_view;
    }

    protected void updateSubtitle(int position) {
        // position is zero-based. Page 0 of 4 images shows "1 / 4".
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle((position + 1) + " / " + mUrls.size());
    }

    private class ImagesPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is built for each page and never reused. destroyItem removes it from the
            // container when the pager drops the page.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String url = mUrls.get(position);
            // A bare path is a local file picked by the user.
            if (url.startsWith("/"))
                url = "file://" + url;
            App.getInstance().getImageLoader().displayImage(url, imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }
    }
}

/*
 * Loads and parses a video news page off the main thread, optionally posting a form first. The
 * fragment picks the constructor according to whether a form action URL is present. The last
 * delivered page is cached in mTopic and redelivered when loading restarts. A new fetch runs only
 * if content changed or nothing is cached.
 */
package ru.pridelor.videonews;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.App;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.api.classes.VideoNewsListPage;
import ru.pridelor.http.HttpClient;

class NewsLoader extends AsyncTaskLoader<VideoNewsListPage> {

    /**
     * One value shared by every instance, so the fragment's LoaderManager keeps at most one news
     * loader under this id.
     */
    public static final int ID = App.getUniqueIntValue();

    private String topicUrl;

    /**
     * Last delivered page, redelivered by onStartLoading and dropped in onReset.
     */
    private VideoNewsListPage mTopic;


    private String postUrl;
    private Bundle postArgs;

    NewsLoader(Context context, String pageUrl) {
        super(context);
        this.topicUrl = pageUrl;
    }

    NewsLoader(Context context, String postUrl, Bundle args, String pageUrl) {
        // Form constructor: the page URL is still loaded after the post, so the result is always
        // the page and never the post's own response.
        this(context, pageUrl);
        this.postUrl = postUrl;
        this.postArgs = args;
    }

    @Override
    public VideoNewsListPage loadInBackground() {
        // Any failure is returned as a page carrying the error, so the fragment always receives a
        // result. A form is posted first, then the page loads.
        try {
            // A null or empty post URL skips the post. The post's response is not used; only the
            // page load result is returned.
            if (!TextUtils.isEmpty(postUrl))
                HttpClient.getInstance(App.getInstance()).performPost(postUrl, postArgs);
            return VideoNewsApi.load(App.getInstance(),topicUrl);
        } catch (Throwable e) {
            VideoNewsListPage page = new VideoNewsListPage();
            page.setError(e);
            return page;
        }
    }

    @Override
    public void deliverResult(VideoNewsListPage data) {
        if (isReset()) {
            if (mTopic != null) {
                onReleaseResources();
            }
        }
        mTopic = data;
        // A stopped loader keeps the page cached without delivering it, and onStartLoading
        // delivers it once loading starts again.
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (mTopic !=null){
            onReleaseResources();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mTopic != null) {
            deliverResult(mTopic);
        }
        // takeContentChanged is evaluated first, so its flag is cleared even when a cached page is
        // redelivered.
        if (takeContentChanged() || mTopic == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(VideoNewsListPage data) {
        super.onCanceled(data);
        onReleaseResources();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mTopic != null) {
            onReleaseResources();
            mTopic = null;
        }
    }
    protected void onReleaseResources() {

    }
}

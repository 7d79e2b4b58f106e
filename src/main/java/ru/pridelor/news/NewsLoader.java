package ru.pridelor.news;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.App;
import ru.pridelor.api.NewsApi;
import ru.pridelor.api.classes.NewsPage;
import ru.pridelor.http.HttpClient;
import ru.pridelor.prefs.AppPreferences;

/**
 * Loads one news page off the UI thread and caches it in mTopic, so a restart re-delivers the page
 * without a new request.
 */
class NewsLoader extends AsyncTaskLoader<NewsPage> {
    public static final int ID = App.getUniqueIntValue();
    private NewsPage mTopic;
    private String topicUrl;
    private int mPageNum;
    private String postUrl;
    private Bundle postArgs;

    NewsLoader(Context context, String url, int pageNum) {
        super(context);
        this.topicUrl = url;
        this.mPageNum = pageNum;
    }

    NewsLoader(Context context, String postUrl, Bundle args, String url) {
        this(context, url, 1);
        this.postUrl = postUrl;
        this.postArgs = args;
    }

    @Override
    public NewsPage loadInBackground() {
        try {
            // Any Throwable comes back as a page carrying the error, which NewsFragment logs; the
            // failure never escapes to the loader thread. A form is posted first, then the page loads.
            if (!TextUtils.isEmpty(postUrl))
                HttpClient.getInstance(App.getInstance()).performPost(postUrl, postArgs);
            return NewsApi.load(App.getInstance(), topicUrl, mPageNum, AppPreferences.Topic.getStyleCssPath());
        } catch (Throwable ex) {
            NewsPage topic = new NewsPage();
            topic.setError(ex);
            return topic;
        }
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(NewsPage topic) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (mTopic != null) {
                onReleaseResources();
            }
        }
        // The result is cached even while stopped; it is delivered now only if started, and
        // otherwise by onStartLoading on the next start.
        mTopic = topic;

        if (isStarted()) {
            super.deliverResult(topic);
        }

        if (mTopic != null) {
            onReleaseResources();
        }
    }

    /**
     * Starts an asynchronous load of the news page data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        if (mTopic != null) {
            deliverResult(mTopic);
        }
        // A new request runs only when nothing is cached or content changed; otherwise the cached
        // page alone is delivered.
        if (takeContentChanged() || mTopic == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    public void onCanceled(NewsPage topic) {
        super.onCanceled(topic);
        onReleaseResources();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mTopic'
        // if needed.
        if (mTopic != null) {
            onReleaseResources();
            mTopic = null;
        }
    }

    /**
     * No resources are held, so every release hook does nothing.
     */
    protected void onReleaseResources() { /*NOP*/}
}

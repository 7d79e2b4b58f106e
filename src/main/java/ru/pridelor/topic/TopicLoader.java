/*
 * Runs one topic request on a background thread. If a post URL is set it submits the form
 * arguments through TopicApi.postVote; otherwise it loads topicUrl through TopicApi.load. Any
 * throwable becomes a TopicPage carrying the error, so the callback always gets a page. The last
 * result is cached in mTopic and cleared after delivery, on cancel and on reset.
 */
package ru.pridelor.topic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.App;
import ru.pridelor.api.TopicApi;
import ru.pridelor.api.classes.TopicPage;

class TopicLoader extends AsyncTaskLoader<TopicPage> {
    /**
     * The fragment uses this id to look up and restart the loader.
     */
    public static final int ID = App.getUniqueIntValue();

	private TopicPage mTopic;
	private String topicUrl;
	private String postUrl;
	private Bundle postArgs;

    TopicLoader(Context context, String url) {
        super(context);
        this.topicUrl = url;
    }

    TopicLoader(Context context, String postUrl, Bundle args, String topicUrl) {
        // Chaining to the plain constructor sets topicUrl, which postVote receives as the page to
        // return to.
        this(context, topicUrl);
        this.postUrl = postUrl;
        this.postArgs = args;
    }

    @Override
    public TopicPage loadInBackground()
    {
        try
        {
            if (!TextUtils.isEmpty(postUrl))
                return TopicApi.postVote(App.getInstance(), postUrl, postArgs, topicUrl);
            else
                return TopicApi.load(App.getInstance(), topicUrl);
        } catch (Throwable e)
        {
            TopicPage topic = new TopicPage();
            topic.setError(e);
            return topic;
        }
    }

    @Override
    public void deliverResult(TopicPage topic) {
        // Results arriving after a reset are dropped.
        if (isReset()) {
            if (mTopic != null) {
                onReleaseResources();
            }
            return;
        }

        mTopic = topic;

        if (isStarted()) {
            super.deliverResult(topic);
        }

        // The cached page is cleared right after delivery, so receivers must copy what they keep,
        // as TopicFragment does with clone.
        if (isStarted() && mTopic != null) {
            onReleaseResources();
        }

    }


    @Override
    protected void onStartLoading() {
        // The cached page is redelivered only when it has a topic id. A new load is forced if the
        // content changed or nothing is cached.
        if (mTopic != null && mTopic.getTopicId() != null) {
            deliverResult(mTopic);
        }

        if (takeContentChanged() || mTopic == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(TopicPage topic) {
        super.onCanceled(topic);
        if (topic != null)
            topic.clear();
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
        if(mTopic != null) {
            mTopic.clear();
        }
    }
}

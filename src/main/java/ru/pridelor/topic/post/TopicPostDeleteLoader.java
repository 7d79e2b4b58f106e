/*
 * Deletes a post in the background and then reloads the topic page, handing the fresh page, or one
 * carrying the error, to the loader callbacks. The last result is cached in mResult, so a restart
 * redelivers it instead of deleting again.
 */
package ru.pridelor.topic.post;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.pridelor.App;
import ru.pridelor.api.PostApi;
import ru.pridelor.api.TopicApi;
import ru.pridelor.api.classes.TopicPage;

public class TopicPostDeleteLoader extends AsyncTaskLoader<TopicPage> {

    public static final int ID = App.getInstance().getUniqueIntValue();

    private String topicUrl;
    private String forumId;
    private String postId;

    /**
     * Last delivered page, kept for redelivery on restart and cleared in onReset.
     */
    TopicPage mResult = null;


    public TopicPostDeleteLoader(Context context, String topicUrl, String forumId, String postId) {
        super(context);
        this.topicUrl = topicUrl;
        this.forumId = forumId;
        this.postId = postId;
    }

    @Override
    public TopicPage loadInBackground() {
        // A failure in either step yields an empty page with the error set, so the callback always
        // gets a non-null result. If the delete succeeds but the reload fails, the post is gone
        // even though the result reports an error.
        try {
            PostApi.deletePost(App.getInstance(),forumId, postId);
            return TopicApi.load(App.getInstance(),topicUrl);
        } catch (Throwable e) {
            TopicPage page = new TopicPage();
            page.setError(e);
            return page;
        }
    }

    @Override
    public void deliverResult(TopicPage data) {
        isReset();
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        // takeContentChanged is evaluated first, so its flag is cleared even when a cached result
        // exists. A new load starts when content changed or nothing is cached yet.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
    @Override
    public void onCanceled(TopicPage data) {
        super.onCanceled(data);
    }
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mResult != null) {
            onReleaseResources();
            mResult = null;
        }
    }
    protected void onReleaseResources() {

    }
}

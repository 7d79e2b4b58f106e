package ru.pridelor.topic.post;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.HashMap;
import java.util.Map;

import ru.pridelor.App;
import ru.pridelor.api.PostApi;
import ru.pridelor.common.SendResult;

/**
 * Sends a reply to a forum topic. The address of the new post, when the site gives one, comes back
 * in the result's arguments under PostApi.SEND_POST_RESULT_URL.
 */
public class TopicPostSendLoader extends AsyncTaskLoader<SendResult> {
    public static final int ID = App.getUniqueIntValue();

    private String mTopicId;
    private String mText;
    private boolean mSent;
    private SendResult mPending;

    public TopicPostSendLoader(Context context, String topicId, String text) {
        super(context);
        mTopicId = topicId;
        mText = text;
    }

    @Override
    public SendResult loadInBackground() {
        try {
            Bundle args = new Bundle();
            return new SendResult(send(mTopicId, mText, args), args);
        } catch (Throwable ex) {
            return new SendResult(ex);
        }
    }

    /**
     * Sends the text to the topic (or the item whose comments the loader sends); what the site gives
     * back about the new post goes into args.
     */
    protected boolean send(String topicId, String text, Bundle args) throws Exception {
        Map<String, String> params = new HashMap<>();
        boolean success = PostApi.sendPost(App.getInstance(), topicId, text, params);
        for (Map.Entry<String, String> param : params.entrySet())
            args.putString(param.getKey(), param.getValue());
        return success;
    }

    /**
     * Sends once. A result that comes while the screen is stopped is delivered on its next start.
     */
    @Override
    protected void onStartLoading() {
        if (mPending != null) {
            SendResult result = mPending;
            mPending = null;
            super.deliverResult(result);
        } else if (!mSent) {
            mSent = true;
            forceLoad();
        }
    }

    @Override
    public void deliverResult(SendResult data) {
        if (isStarted())
            super.deliverResult(data);
        else
            mPending = data;
    }
}

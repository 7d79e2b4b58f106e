package ru.pridelor.videonews.post;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import ru.pridelor.App;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.common.SendResult;

/**
 * Sends a comment to a video news item. Any failure comes back as a result carrying the error.
 */
class PostSendLoader extends AsyncTaskLoader<SendResult> {

    public static final int ID = App.getUniqueIntValue();

    private String newsId;
    private String text;

    private SendResult mResult;

    PostSendLoader(Context context, String newsId, String text) {
        super(context);
        this.newsId = newsId;
        this.text = text;
    }

    @Override
    public SendResult loadInBackground() {
        try {
            return new SendResult(VideoNewsApi.sendComment(App.getInstance(), newsId, text), new Bundle());
        } catch (Throwable e) {
            return new SendResult(e);
        }
    }

    @Override
    public void deliverResult(SendResult data) {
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
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}

package ru.pridelor.pozor.post;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import ru.pridelor.App;
import ru.pridelor.api.PozorApi;
import ru.pridelor.common.SendResult;

/**
 * Sends a comment to a pozor entry. Failures come back as a result carrying the error.
 */
public class PostSendLoader extends AsyncTaskLoader<SendResult> {

    public static final int ID = App.getUniqueIntValue();

    private String id;
    private String text;

    SendResult mResult = null;

    public PostSendLoader(Context context, String id, String text) {
        super(context);
        this.id = id;
        this.text = text;
    }

    @Override
    public SendResult loadInBackground() {
        try {
            return new SendResult(PozorApi.sendComment(App.getInstance(), id, text), new Bundle());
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

package ru.pridelor.common;

import android.os.Bundle;

/**
 * What a send loader hands to its form: success with the reply's extra values (args), or the
 * error.
 */
public class SendResult {
    private final boolean mSuccess;
    private final Bundle mArgs;
    private final Throwable mError;

    public SendResult(boolean success, Bundle args) {
        mSuccess = success;
        mArgs = args;
        mError = null;
    }

    public SendResult(Throwable error) {
        mSuccess = false;
        mArgs = new Bundle();
        mError = error;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public Throwable getError() {
        return mError;
    }
}

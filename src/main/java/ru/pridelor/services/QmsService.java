/*
 * Each queued intent is handled on the IntentService worker thread and the intent's contents are
 * ignored. The service fetches the new-message count through MessagesApi and stores it on the App
 * instance. It then sends an in-process broadcast with MESSAGES_COUNT_ACTION.
 */
package ru.pridelor.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ru.pridelor.App;
import ru.pridelor.api.MessagesApi;

public class QmsService extends IntentService {

    private static final String LOG_TAG = "QmsService";
    public static final String MESSAGES_COUNT_ACTION = "MESSAGES_COUNT_ACTION";

    public QmsService() {
        super("QmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any failure is only printed, so no broadcast goes out for that run.
        try {
            checkMessages();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void checkMessages() throws Exception {
        int msgCount = MessagesApi.getNewMessagesCount(App.getInstance());
        App.getInstance().setNewMessagesCount(msgCount);

        // The broadcast carries no extras, so receivers must read the count from App.
        Intent localIntent = new Intent(MESSAGES_COUNT_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

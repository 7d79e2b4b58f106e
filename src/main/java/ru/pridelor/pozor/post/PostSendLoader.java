package ru.pridelor.pozor.post;

import android.content.Context;
import android.os.Bundle;

import ru.pridelor.App;
import ru.pridelor.api.PozorApi;
import ru.pridelor.topic.post.TopicPostSendLoader;

/**
 * Sends a comment to a pozor entry. Failures come back as a result carrying the error.
 */
public class PostSendLoader extends TopicPostSendLoader {

    public static final int ID = App.getUniqueIntValue();

    public PostSendLoader(Context context, String id, String text) {
        super(context, id, text);
    }

    @Override
    protected boolean send(String id, String text, Bundle args) throws Exception {
        return PozorApi.sendComment(App.getInstance(), id, text);
    }
}

package ru.pridelor.videonews.post;

import android.content.Context;
import android.os.Bundle;

import ru.pridelor.App;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.topic.post.TopicPostSendLoader;

/**
 * Sends a comment to a video news item. Failures come back as a result carrying the error.
 */
class PostSendLoader extends TopicPostSendLoader {

    public static final int ID = App.getUniqueIntValue();

    PostSendLoader(Context context, String id, String text) {
        super(context, id, text);
    }

    @Override
    protected boolean send(String id, String text, Bundle args) throws Exception {
        return VideoNewsApi.sendComment(App.getInstance(), id, text);
    }
}

package ru.pridelor.news.post;

import android.content.Context;

import ru.pridelor.App;
import ru.pridelor.topic.post.TopicPostSendLoader;

/**
 * A news item's comments are the posts of its forum topic, so a comment is a topic reply.
 */
class PostSendLoader extends TopicPostSendLoader {
    public static final int ID = App.getUniqueIntValue();

    PostSendLoader(Context context, String topicId, String text) {
        super(context, topicId, text);
    }
}

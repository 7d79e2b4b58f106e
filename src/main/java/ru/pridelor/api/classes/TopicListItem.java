/*
 * List row for one forum topic with title, latest post text and author, counts, a post id and a
 * sort key. It shows the author top left, the title in the main slot and the post text below it.
 * It builds links to the topic, or to a specific post, from the ids.
 */
package ru.pridelor.api.classes;

import android.text.TextUtils;

import java.io.Serializable;

public class TopicListItem extends ListItem implements Serializable {

    private CharSequence id;
    private CharSequence title;
    private CharSequence postText;
    private CharSequence postAuthor;
    private CharSequence viewsCount;
    private CharSequence answersCount;
    private CharSequence postId;
    private CharSequence sortOrder;
    private String dateAdd;

    @Override
    public CharSequence getId() {
        return id;
    }

    @Override
    public CharSequence getTopLeft() {
        return postAuthor;
    }

    @Override
    public CharSequence getTopRight() {
        return String.format("", viewsCount, answersCount);
    }

    @Override
    public CharSequence getMain() {
        return title;
    }

    @Override
    public CharSequence getSubMain() {
        return postText;
    }

    @Override
    public CharSequence getSortOrder() {
        return sortOrder;
    }

    public void setId(CharSequence id) {
        this.id = id;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setViewsCount(CharSequence viewsCount) {
        this.viewsCount = viewsCount;
    }

    public void setAnswersCount(CharSequence answersCount) {
        this.answersCount = answersCount;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setPostId(CharSequence postId) {
        this.postId = postId;
    }

    public void setPostAuthor(CharSequence postAuthor) {
        this.postAuthor = postAuthor;
    }

    public void setPostText(CharSequence postText) {
        this.postText = postText;
    }

    public String getPostLink() {
        // An empty or null postId falls back to the topic link. Otherwise the post id fills both
        // the p parameter and the anchor, so 512 gives p=512#512.
        return TextUtils.isEmpty(postId) ? getTopicLink() : String.format("https://www.autoforum.example/forum/viewtopic.php?p=%s#%s", postId, postId);
    }

    public String getTopicLink() {
        // Uses whatever id holds; a null id is formatted as the text null.
        return String.format("https://www.autoforum.example/forum/viewtopic.php?t=%s", id);
    }

    public void setDateAdd(String date) {
        this.dateAdd = date;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }
}

/*
 * A serializable holder for one video-news page: its url, id, title, text, list item, comments and
 * load error. clone builds a new page field by field, sharing the item and comment list.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One video-news page: the item with its text and comments, all that createHtml renders.
 */
public class VideoNewsListPage implements Serializable {

    private String url;
    private String id;
    private String title;
    private String text;
    private Throwable error;
    public VideoNewsListItem item;
    /**
     * Starts empty, so a page without comments gives an empty list, not null.
     */
    public List<Comment> comments = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public VideoNewsListPage clone() {
        VideoNewsListPage page = new VideoNewsListPage();
        page.setUrl(getUrl());
        page.setId(getId());
        page.setTitle(getTitle());
        page.setText(getText());
        // Assigned, not copied, so changes to the item or comments show in both pages. The copy's
        // error stays null.
        page.item = item;
        page.comments = comments;
        return page;
    }
}

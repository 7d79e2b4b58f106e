/*
 * Holds one news item page: ids, title, HTML body, paging state, source URL, a comments flag and
 * any load error. id and title are public and also reachable through getters; getTopicTitle and
 * setTopicTitle read and write title. clone copies the data fields into a fresh instance. clear
 * drops the topic id, title and body but keeps paging and URL.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsPage implements Serializable {
    private CharSequence topicId;
    public CharSequence id;
    public CharSequence title;
    public String body;

    private int currentPage = 1;
    private int pagesCount = 1;
    private String url;
    private Throwable error;
    /**
     * Boxed Boolean, so it is null until setUseComments is called. Unboxing it before then throws.
     */
    private Boolean useComments;

    public CharSequence getTopicId() {
        return topicId;
    }

    public void setTopicId(CharSequence topicId) {
        this.topicId = topicId;
    }

    public CharSequence getTopicTitle() {
        return title;
    }

    public void setTopicTitle(CharSequence topicTitle) {
        this.title = topicTitle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public NewsPage clone()  {
        NewsPage item = new NewsPage();
        item.setId(getId());
        item.setUseComments(getUseComments());
        item.setTopicId(getTopicId());
        item.setTopicTitle(getTopicTitle());
        item.setUrl(getUrl());
        item.setPagesCount(getPagesCount());
        item.setCurrentPage(getCurrentPage());
        item.setBody(getBody());
        return item;
    }

    public void clear() {
        topicId = null;
        title = null;
        body = null;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlAnchor() {
        // Returns everything after the first #, or null when there is no #. For example, a URL
        // ending in #c15 gives c15.
        if(url == null) return null;
        Pattern pattern = Pattern.compile("#(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public CharSequence getId() {
        return id;
    }

    public void setId(CharSequence id) {
        this.id = id;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Boolean getUseComments() {
        return useComments;
    }

    public void setUseComments(Boolean useComments) {
        this.useComments = useComments;
    }
}

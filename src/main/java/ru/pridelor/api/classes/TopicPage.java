/*
 * Holds one page of a forum topic: topic id and title, HTML body, forum id, paging state, the
 * current URL and any load error. Every page address is rebuilt from the topic id and a post
 * offset of (page-1) times POSTS_PER_PAGE_COUNT, not from url. topicId must therefore be set
 * before any page address is requested. clone copies the data fields into a fresh instance, and
 * clear drops id, title and body.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicPage implements Serializable {
    /**
     * Posts per page, used to turn page numbers into start offsets.
     */
    public static final int POSTS_PER_PAGE_COUNT = 30;
    private CharSequence topicId;
    private CharSequence topicTitle = "";
    private String body;

    private String forumId;
    private int currentPage = 1;
    private int pagesCount = 1;
    private String url;
    private String urlAnchor;
    private Throwable error;

    public CharSequence getTopicId() {
        return topicId;
    }

    public void setTopicId(CharSequence topicId) {
        this.topicId = topicId;
    }

    public CharSequence getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(CharSequence topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Copies the forum id, topic fields, url, paging and body; error is not copied.
     */
    public TopicPage clone()  {
        TopicPage item = new TopicPage();
        item.setForumId(getForumId());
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
        topicTitle = null;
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

    public String getNextPageUrl() {
        return getPageUrl(currentPage+1);
    }

    public String getPrevPageUrl() {
        return getPageUrl(currentPage-1);
    }

    public String getTopicUrl() {
        return getPageUrl(1);
    }

    public String getLastPageUrl() {
        return getPageUrl(pagesCount);
    }

    /**
     * The page number is used as given: page 3 gives start=60, and page 1 gives start=0.
     */
    public String getPageUrl(int page) {
        return getUrl(getTopicId(), (page-1)*POSTS_PER_PAGE_COUNT);
    }

    public static String getUrl(CharSequence topicId, int offset) {
        return String.format(Locale.getDefault(), "https://www.pridelor.ru/forum/viewtopic.php?t=%s&start=%d", topicId, offset);
    }

    public String getUrlAnchor() {
        // url must be non-null here, because the matcher is built on it directly. The result is
        // the text after the first #, or null when there is none.
        Pattern pattern = Pattern.compile("#(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }
}

/*
 * Tracks one paged forum listing: its URL, current page, page count, items and any load error.
 * Paging assumes 40 items per page, with the offset carried in the start query parameter.
 */
package ru.pridelor.api.classes;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumPage implements Serializable {
    private String pageUrl;

    private int pagesCount = 1;
    private int currentPage = 1;
    private List<ListItem> items = new ArrayList<>();
    private Throwable error;

    public ForumPage(String forumUrl) {
        this.pageUrl = forumUrl;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String url) {
        this.pageUrl = url;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Gives the lower bound on total items when every page but the last is full. For example,
     * pagesCount 3 gives 1 + 2*40 = 81.
     */
    public int getMinItemsCount() {
        return 1 + (pagesCount-1) * 40;
    }

    /**
     * currentPage*40 is the offset of the following page, so page 2 yields start=80. A URL without
     * start gets &start= appended, which expects the URL to already have a query.
     */
    public String getNextPageUrl() {
        if(Uri.parse(pageUrl).getQueryParameter("start") != null)
            return pageUrl.replaceAll("start=\\d+", "start=" + (currentPage*40));
        else
            return pageUrl+"&start="+(currentPage*40);
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public String getFirstPage() {
        if(Uri.parse(pageUrl).getQueryParameter("start") != null)
            return pageUrl.replaceAll("start=\\d+", "start=" + 0);
        else
            return pageUrl+"&start=" + 0;
    }
}

/*
 * Holds one page of a message folder listing, with paging state and the listing URL. From these it
 * derives the next page address, the folder name and a count of entries flagged new. Paging
 * assumes 40 messages per page, with the offset in the start query parameter.
 */
package ru.pridelor.api.classes;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

public class Messages implements Serializable {

    private int pagesCount = 1;
    private int currentPage = 1;
    private ArrayList<MessageListItem> messages = new ArrayList<>();
    private String pageUrl;

    public ArrayList<MessageListItem> getMessages() {
        return messages;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public ArrayList<MessageListItem> getItems() {
        return getMessages();
    }

    /**
     * pageUrl must be set first. On page 3 the result carries start=120, the offset of page 4. A
     * URL without start gets &start= appended.
     */
    public String getNextPageUrl() {
        if(Uri.parse(pageUrl).getQueryParameter("start") != null)
            return pageUrl.replaceAll("start=\\d+", "start="+(currentPage*40));
        else
            return pageUrl+"&start="+(currentPage*40);
    }

    public int getMinItemsCount() {
        return 1 + (pagesCount-1) * 40;
    }

    public int getNewCount() {
        int i = 0;
        for (MessageListItem message : getItems()) {
            if(message.getIsNew()) i++;
        }
        return i;
    }

    /**
     * Returns null when the URL has no folder parameter.
     */
    public String getFolder() {
        return Uri.parse(pageUrl).getQueryParameter("folder");
    }
}

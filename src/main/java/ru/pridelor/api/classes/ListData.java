/*
 * One loaded page of list items, with its page position and any load error. It is Serializable, so
 * the stored items and error must be serializable too.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;

import ru.pridelor.api.interfaces.IListItem;

public class ListData implements Serializable {

    /**
     * Both default to 1, so an unset result reads as page 1 of 1.
     */
    private int pagesCount = 1;
    private int currentPage = 1;
    private ArrayList<IListItem> items = new ArrayList<>();
    private Throwable ex;

    public ArrayList<IListItem> getItems() {
        return items;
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

    public Throwable getEx() {
        return ex;
    }

    public void setEx(Throwable ex) {
        this.ex = ex;
    }
}

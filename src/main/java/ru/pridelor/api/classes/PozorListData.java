/*
 * One page of PozorListItem rows with its page position and any load error. Both positions default
 * to 1 until set.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class PozorListData implements Serializable {

    private int mPagesCount = 1, mCurrentPage = 1;

    private ArrayList<PozorListItem> items = new ArrayList<>();
    private Throwable error;

    public ArrayList<PozorListItem> getItems() {
        return items;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setPagesCount(int mPagesCount) {
        this.mPagesCount = mPagesCount;
    }

    public int getPagesCount() {
        return mPagesCount;
    }

    public void setCurrentPage(int current) {
        this.mCurrentPage = current;
    }

    public int getCurrentPage() {
        return this.mCurrentPage;
    }
}

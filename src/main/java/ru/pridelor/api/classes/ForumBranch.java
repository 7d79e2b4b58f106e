/*
 * Result holder for one forum branch: breadcrumb items, child items and an error slot set on
 * failure. Each list is created empty on first access, so neither list getter returns null.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumBranch implements Serializable {

    private List<ForumItem> mCrumbs = null;
    private List<ForumItem> mItems = null;
    private Throwable error;

    public List<ForumItem> getCrumbs() {
        if(mCrumbs == null)
            mCrumbs  = new ArrayList<ForumItem>();
        return mCrumbs;
    }
    
    public List<ForumItem> getItems() {
        if(mItems == null)
            mItems  = new ArrayList<ForumItem>();
        return mItems;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

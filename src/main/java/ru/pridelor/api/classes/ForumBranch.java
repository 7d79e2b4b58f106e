package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumBranch implements Serializable {

    private List<Forum> mCrumbs = null;
    private List<Forum> mItems = null;
    private Throwable error;

    public List<Forum> getCrumbs() {
        if(mCrumbs == null)
            mCrumbs  = new ArrayList<Forum>();
        return mCrumbs;
    }
    
    public List<Forum> getItems() {
        if(mItems == null)
            mItems  = new ArrayList<Forum>();
        return mItems;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

/*
 * Result holder for the forum structure: a list of index items, a list of forums and an error
 * slot. Both lists start empty and can be replaced through the setters, and error stays null
 * unless a failure is set.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumStructData implements Serializable {
    private List<ForumItem> indexes = new ArrayList<>();
    private List<ForumItem> forums = new ArrayList<>();
    private Throwable error;

    public List<ForumItem> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<ForumItem> indexes) {
        this.indexes = indexes;
    }

    public List<ForumItem> getForums() {
        return forums;
    }

    public void setForums(List<ForumItem> forums) {
        this.forums = forums;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

}

/*
 * ForumItem variant built from an id and a title. Its getChildren override returns the same
 * inherited children list.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.List;

public class IndexItem extends ForumItem implements Serializable {

    public IndexItem(int id, String title) {
        super(id, title);
    }

    @Override
    public List<ForumItem> getChildren() {
        return children;
    }
}

/*
 * Models one forum or category node for list display, keyed by an int id that ListItem callers
 * receive as a string. Its ListItem display getters all return null, so only title, ids, sort
 * order, level and children carry data. isCategory treats a zero categoryId as marking a category,
 * and getUrl builds a forum view address from the id.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.List;

public class ForumItem extends ListItem implements Serializable {
    /**
     * Protected so IndexItem can return it. Nothing in this class assigns it, so it stays null
     * unless a subclass or another class in the package sets it.
     */
    protected List<ForumItem> children;
    private int id;
    private String title;
    private int categoryId;
    private int forumId;
    private int sortOrder;
    /**
     * Stays -1 until setLevel is called, so callers can tell an unset depth from level 0.
     */
    private int level = -1;

    public ForumItem() {
    }

    public ForumItem(int id, String name) {
        this.id = id;
        title = name;
    }

    @Override
    public String getId() {
        return Integer.toString(id);
    }

    public int getIdInt() {
        return id;
    }

    @Override
    public CharSequence getSortOrder() {
        return Integer.toString(sortOrder);
    }

    public int getSortOrderInt() {
        return sortOrder;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public CharSequence getMain() {
        return null;
    }

    @Override
    public CharSequence getSubMain() {
        return null;
    }

    @Override
    public CharSequence getTopLeft() {
        return null;
    }

    @Override
    public CharSequence getTopRight() {
        return null;
    }

    public List<ForumItem> getChildren() {
        return children;
    }

    public String getUrl() {
        return "https://www.pridelor.ru/modules.php?name=Forums&file=viewforum&f="+getId();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        return title;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getLevel() {
        return level;
    }

    public Boolean isCategory() {
        return categoryId == 0;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}

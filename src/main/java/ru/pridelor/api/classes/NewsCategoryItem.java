package ru.pridelor.api.classes;

public class NewsCategoryItem extends ListItem {

    private String id;
    private String title;
    private String sortorder;

    @Override
    public CharSequence getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSortorder(String sortorder) {
        this.sortorder = sortorder;
    }

    @Override
    public CharSequence getSortOrder() {
        return sortorder;
    }

    @Override
    public CharSequence getMain() {
        return title;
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
}

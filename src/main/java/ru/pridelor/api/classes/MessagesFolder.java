package ru.pridelor.api.classes;

/**
 * A private-messages folder (inbox, sent, ...).
 */
public class MessagesFolder extends ListItem {

    private String id;
    private String title;

    @Override
    public CharSequence getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public CharSequence getMain() {
        return title;
    }

    @Override
    public CharSequence getSortOrder() {
        return id;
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

/*
 * Shows a private message as a list row: sender at top left, date at top right, title as the main
 * text and no sub line. isNew is kept for callers through getIsNew and does not change any of the
 * row texts.
 */
package ru.pridelor.api.classes;

/**
 * A private message in a folder list: title, sender and date; isNew marks it unread.
 */
public class MessageListItem extends ListItem {

    private String id;
    private String title;
    private String date;
    private String userId;
    private String userName;
    private boolean isNew;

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

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public CharSequence getTopLeft() {
        return userName;
    }

    @Override
    public CharSequence getTopRight() {
        return date;
    }

    @Override
    public CharSequence getMain() {
        return title;
    }

    @Override
    public CharSequence getSubMain() {
        return null;
    }

    /**
     * Sorts by the message id string.
     */
    @Override
    public CharSequence getSortOrder() {
        return id;
    }
}

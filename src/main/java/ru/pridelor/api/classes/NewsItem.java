/*
 * One news list row: date at top left, title as main text and text as the sub line. getId is
 * derived from the url each call, and the sort order uses the same derived id.
 */
package ru.pridelor.api.classes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One news list row. Its id is the number in its URL (view-<id>).
 */
public class NewsItem extends ListItem {

    private String url;
    private String title;
    private String date;
    private String text;
    private String imgUrl;

    @Override
    public CharSequence getId() {
        // For ".../view-123" this gives "123"; a url without view-<digits> returns the whole url.
        // A null url throws, since matcher needs a string.
        Matcher matcher = Pattern.compile("view-(\\d+)", Pattern.CASE_INSENSITIVE).matcher(url);
        return matcher.find() ? matcher.group(1) : url;
    }

    @Override
    public CharSequence getTopLeft() {
        return date;
    }

    @Override
    public CharSequence getTopRight() {
        // Rows have no top-right text.
        return null;
    }

    @Override
    public CharSequence getMain() {
        return title;
    }

    @Override
    public CharSequence getSubMain() {
        return text;
    }

    @Override
    public CharSequence getSortOrder() {
        return getId();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}

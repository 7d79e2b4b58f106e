/*
 * List row for one posted message with author, date, text, avatar and two photo URL lists. It
 * shows the author top left, the date top right and the message in the main slot. Sub text and
 * sort order are always null.
 */
package ru.pridelor.api.classes;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;

public class ProbkaListItem extends ListItem implements Serializable {

    private String id;
    public String author;
    public String dateString;
    public String message;

    private String avatarUrl;
    /**
     * Both photo lists start empty and are returned live for filling. Nothing here keeps their
     * sizes or order in step.
     */
    private ArrayList<String> previewPhotos = new ArrayList<>();
    private ArrayList<String> bigPhotos = new ArrayList<>();

    @Override
    public CharSequence getId() {
        return id;
    }

    @Override
    public CharSequence getTopLeft() {
        return author;
    }

    @Override
    public CharSequence getTopRight() {
        // The date string is parsed as HTML, so markup and entities in it render rather than show
        // as text.
        return Html.fromHtml(dateString);
    }

    @Override
    public CharSequence getMain() {
        return message;
    }

    @Override
    public CharSequence getSubMain() {
        return null;
    }

    @Override
    public CharSequence getSortOrder() {
        return null;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<String> getPreviewPhotos() {
        return previewPhotos;
    }

    public ArrayList<String> getBigPhotos() {
        return bigPhotos;
    }
}

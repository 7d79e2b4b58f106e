/*
 * Carries a post's id and text for editing, or the error its load produced, as one serializable
 * value.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

/**
 * A forum post loaded for editing.
 */
public class Post implements Serializable {

    private String id;
    private String text;
    private Throwable error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

/*
 * Holds one private message's id, title and body as a serializable value.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

/**
 * One private message rendered as a page.
 */
public class MessagePage implements Serializable {

    private String id;
    private String title;
    private String body;

    public String getId() {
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

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

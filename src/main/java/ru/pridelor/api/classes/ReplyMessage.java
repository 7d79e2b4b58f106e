/*
 * Serializable record of a replied-to message: author name, author id, text and title.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

public class ReplyMessage implements Serializable{

    public String author_username;
    public String author_id;
    public String text;
    public String title;
}

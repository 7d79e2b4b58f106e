/*
 * Serializable record of one comment. replies holds nested Comment objects, so a thread forms a
 * tree, and it is null until assigned.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable {
    public String popular;
    public String id;
    public String user_avatar;
    public String user_nick;
    public String date;
    public String user_id;
    public String text;
    public List<Comment> replies;
}

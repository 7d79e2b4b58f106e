/*
 * Plain serializable record of one list entry. Every field is a public string, including the
 * counts and coordinates, and defaults to null.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

public class PozorListItem implements Serializable{

    public String id;
    public String number;
    public String title;
    public String date;
    public String text;
    public String justified;
    public String convicted;
    public String see;
    public String photoUrl;
    public String comment_count;
    public String map_xy;
    public String video;
}

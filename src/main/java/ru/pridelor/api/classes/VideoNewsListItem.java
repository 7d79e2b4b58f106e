/*
 * Serializable record of one video news entry, with author, counts, URLs and text as public
 * strings.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

public class VideoNewsListItem implements Serializable {

    public String id;
    public String userId;
    public String userName;
    public String icon;
    public String date;
    public String likesCount;
    public String userAvatarUrl;
    public String title;
    public String commentsCount;
    public String videoUrl;
    public String description;
    /**
     * Boxed flag that starts false rather than null.
     */
    public Boolean likeProgress = false;
    public String likesRel;
    public String url;
    public String viewsCount;
}

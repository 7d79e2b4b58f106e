/*
 * Plain serializable record of one camera entry; all five fields are public strings that default
 * to null.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

public class CameraItem implements Serializable{

    public String id;
    public String video;
    public String url;
    public String title;
    public String smallUrl;

}

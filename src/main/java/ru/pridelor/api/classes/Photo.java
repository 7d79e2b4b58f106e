package ru.pridelor.api.classes;

import java.io.Serializable;

/**
 * A gallery photo for the page templates: big image and its preview.
 */
public class Photo implements Serializable {

    public String big;
    public String small;

    public void setBig(String big) {
        this.big = big;
    }

    public void setSmall(String small) {
        this.small = small;
    }
}

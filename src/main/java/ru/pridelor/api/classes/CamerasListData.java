/*
 * Result holder for a camera list. getItems hands out the live list for filling, and error stays
 * null unless a load failure is set.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class CamerasListData implements Serializable {

    private ArrayList<CameraItem> items = new ArrayList<>();
    private Throwable error;

    public ArrayList<CameraItem> getItems() {
        return items;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

}

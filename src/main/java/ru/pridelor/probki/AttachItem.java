package ru.pridelor.probki;

import java.io.Serializable;

/**
 * A picked photo and its upload: state 0 while uploading, 1 once the server gave it an id.
 */
public class AttachItem implements Serializable {

    private String id;
    private String filePath;
    private int state;
    // Not saved: a copy restored from saved state has it false, since no upload task of this process holds it.
    private transient boolean live = true;

    public AttachItem(String id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isLive() {
        return live;
    }
}

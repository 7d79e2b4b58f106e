package ru.pridelor.api.classes;

import java.io.Serializable;

/**
 * The server's id for an uploaded file (for forum attachments its BB code) and the local path it
 * came from.
 */
public class UploadResult implements Serializable {

    private String id;
    private String filePath;
    private Throwable error;

    public UploadResult() {
    }

    public UploadResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

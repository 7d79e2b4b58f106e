/*
 * Result holder for a loaded attachment list. getAttachs returns the live list for callers to
 * fill, and error stays null unless a failure is recorded.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttachsList implements Serializable {

    private List<Attach> attachs = new ArrayList<>();
    private Throwable error;

    public List<Attach> getAttachs() {
        return attachs;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}

/*
 * Holds one loaded page with public id, url, number, title and body fields and an error slot.
 * clear drops only the body and keeps the rest.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

public class PozorPage implements Serializable {

    public String id;
    public String url;
    public String number;
    public String title;
    public String body;
    private Throwable mError;

    public void clear() {
        body = null;
    }

    public Throwable getError() {
        return mError;
    }

    public void setError(Throwable error) {
        this.mError = error;
    }
}

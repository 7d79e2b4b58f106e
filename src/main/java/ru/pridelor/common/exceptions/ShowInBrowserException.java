/*
 * IOException that keeps a message and a URL and reports them joined as "message: url"; message
 * must be non-null.
 */
package ru.pridelor.common.exceptions;

import java.io.IOException;

public class ShowInBrowserException extends IOException {
    private CharSequence message;
    private CharSequence url;

    public ShowInBrowserException(CharSequence message, CharSequence url) {
        super(message.toString() + ": " + url);
        this.message = message;
        this.url = url;
    }
}

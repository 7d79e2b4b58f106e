/*
 * IOException subtype carrying a detail message plus the underlying cause.
 */
package ru.pridelor.common.exceptions;

import java.io.IOException;

public class AppJsonException extends IOException {

    public AppJsonException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

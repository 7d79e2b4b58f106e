/*
 * IOException subtype built from one detail message, without a cause.
 */
package ru.pridelor.common.exceptions;

import java.io.IOException;

public class NotReportException extends IOException {

    public NotReportException(String detailMessage) {
        super(detailMessage);
    }
}

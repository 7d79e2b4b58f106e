/*
 * IOException subtype carrying only a detail message, with no cause.
 */
package ru.pridelor.common.exceptions;

import java.io.IOException;

public class LoginException extends IOException {

    public LoginException(String detailMessage) {
        super(detailMessage);
    }
}

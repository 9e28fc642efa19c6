package com.cynotor.wasup.common.exception;

/**
 * Thrown when the current member lacks the role for an action; answered with code 403.
 */
public class NoPermissionException extends WasupException {

    private static final long serialVersionUID = 1L;

    public NoPermissionException(String message) {
        super(message);
    }
}

/*
 * Checked exception for the application that can also carry an integer error code. Only the
 * code-and-message constructor sets that code, so getErrorCode returns null for an instance built
 * any other way.
 */
package com.cynotor.wasup.common.exception;

public class WasupException extends Exception {

    private static final long serialVersionUID = 4610406634943872782L;

    private Integer errorCode;

    public WasupException() {
    }

    public WasupException(String message) {
        super(message);
    }

    public WasupException(Throwable cause) {
        super(cause);
    }

    public WasupException(Integer errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public WasupException(String message, Throwable cause) {
        super(message, cause);
    }

    public Integer getErrorCode() {
        return this.errorCode;
    }
}

/*
 * Authentication failure type that passes a message, and optionally a cause, up to Spring
 * Security's AuthenticationException without adding state.
 */
package com.cynotor.wasup.api.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * AuthenticationException의 예외 처리를 위한 Class
 */

public class PasswordIncorrectLimitException extends AuthenticationException {

    public PasswordIncorrectLimitException(String msg, Throwable t) {
        super(msg, t);
    }

    public PasswordIncorrectLimitException(String msg) {
        super(msg);
    }

}

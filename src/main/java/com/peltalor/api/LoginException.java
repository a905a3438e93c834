package com.peltalor.api;

/**
 * A login could not be made or sent.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }
}

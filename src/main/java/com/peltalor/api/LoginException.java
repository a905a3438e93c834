package com.peltalor.api;

/**
 * A login could not be made or sent.
 */
public class LoginException extends Exception {

    /**
     * No cause is kept, so the message alone has to say what went wrong.
     */
    public LoginException(String message) {
        super(message);
    }
}

package com.peltalor.api;

/**
 * The connection to the server was lost while a request was sent.
 */
public class ConnectionLostException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The cause holds the underlying failure.
     */
    public ConnectionLostException(String message, Throwable cause) {
        super(message, cause);
    }
}

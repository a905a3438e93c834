package com.peltalor.api;

/**
 * Thrown when a strategy cannot be created or its type is not known.
 */
public class StrategyException extends Exception {

    /**
     * The message is the exception's detail message.
     */
    public StrategyException(String message) {
        super(message);
    }
}

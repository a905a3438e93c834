package com.peltalor.api;

/**
 * Thrown when a strategy cannot be created or its type is not known.
 */
public class StrategyException extends Exception {

    private static final long serialVersionUID = 1L;

    public StrategyException(String message) {
        super(message);
    }
}

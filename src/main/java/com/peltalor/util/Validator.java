package com.peltalor.util;

/**
 * Argument checks that throw {@link IllegalArgumentException} with the given message when a
 * check fails.
 */
public final class Validator {

    private Validator() {
    }

    /**
     * Fails on null only; an empty string passes here, and only checkNotEmpty rejects it.
     */
    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails for a null or zero-length string.
     */
    public static void checkNotEmpty(String value, String message) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * For any other rule, such as a range, with the condition built by the caller.
     */
    public static void checkTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}

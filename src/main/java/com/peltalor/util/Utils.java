package com.peltalor.util;

/**
 * Small shared helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Returns the value boxed; {@link Integer#valueOf(int)} shares the instances of small values.
     */
    public static Integer internInt(int value) {
        // Values from -128 to 127 always come back as the same cached instance; others may be new
        // objects.
        return Integer.valueOf(value);
    }
}

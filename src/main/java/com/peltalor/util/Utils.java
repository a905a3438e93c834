package com.peltalor.util;

/**
 * Small shared helpers.
 */
public final class Utils {

    /**
     * Shared Integer instances for the common values 0 to 9999 (volumes, counts).
     */
    private static final Integer[] INTS = new Integer[10000];

    static {
        for (int i = 0; i < INTS.length; i++) {
            INTS[i] = Integer.valueOf(i);
        }
    }

    private Utils() {
    }

    /**
     * Returns a shared Integer for values 0 to 9999, and {@link Integer#valueOf(int)} for others,
     * so frequently boxed values do not create new objects.
     */
    public static Integer internInt(int value) {
        if (value >= 0 && value < INTS.length) {
            return INTS[value];
        }
        return Integer.valueOf(value);
    }
}

package com.peltalor.api;

/**
 * How a value is rounded to a price on the tick grid.
 */
public enum RoundingPreferences {
    /** To the nearest tick. */
    ROUND_NEAREST
}

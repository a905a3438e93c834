package com.peltalor.util;

/**
 * A globally unique identifier as carried in STAS messages. The identifier is kept exactly as it
 * was received, so {@link #toString()} writes back the same text that {@link #fromString(String)}
 * read.
 */
public final class GUID {

    private final String value;

    private GUID(String value) {
        this.value = value;
    }

    /**
     * Creates a GUID from its message text.
     */
    public static GUID fromString(String value) {
        // No format check is made. Two GUIDs with equal text are not equal objects, so compare
        // their toString() values.
        return new GUID(value);
    }

    /**
     * Returns the message text of this GUID.
     */
    @Override
    public String toString() {
        return value;
    }
}

package com.peltalor.util;

/**
 * A globally unique identifier as carried in STAS messages. The identifier is kept exactly as it
 * was received, so {@link #toString()} writes back the same text that {@link #fromString(String)}
 * read. Two GUIDs are equal when their texts are equal, so a GUID can be used as a map key.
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
        return new GUID(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GUID && value.equals(((GUID) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Returns the message text of this GUID.
     */
    @Override
    public String toString() {
        return value;
    }
}

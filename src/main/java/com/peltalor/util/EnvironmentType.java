package com.peltalor.util;

/**
 * The environment a price feed connects to. The name is what goes on the wire in the sync
 * messages ("LIVE" or "TEST").
 */
public enum EnvironmentType {
    /**
     * The constant's name is the wire text, so renaming a constant changes the messages.
     */
    LIVE,
    TEST;

    public boolean isLive() {
        return this == LIVE;
    }
}

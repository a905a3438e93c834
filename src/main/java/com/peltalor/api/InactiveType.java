package com.peltalor.api;

/**
 * Where an inactive (deactivated) order is held.
 */
public enum InactiveType {
    /** Held only on the client; the host has never seen the order. */
    LOCAL_INACTIVE,
    /** Held inactive on the host, which knows the order. */
    REMOTE_INACTIVE
}

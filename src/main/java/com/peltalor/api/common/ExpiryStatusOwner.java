package com.peltalor.api.common;

import com.peltalor.api.ExpiryStatus;

/**
 * An object whose expiry status is set by the server's status updates.
 */
public interface ExpiryStatusOwner {

    ExpiryStatus getExpiryStatus();

    /**
     * Set from the server's status updates, and set to PURGED by the session before it purges.
     */
    void setExpiryStatus(ExpiryStatus status);
}

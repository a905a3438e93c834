package com.peltalor.api;

/**
 * The life cycle state of an object: valid, inactive (for example a closed exchange), expired,
 * and purged once the expired object has been removed.
 */
public enum ExpiryStatus {
    /**
     * Listed in life cycle order. PURGED only comes after EXPIRED.
     */
    VALID, INACTIVE, EXPIRED, PURGED
}

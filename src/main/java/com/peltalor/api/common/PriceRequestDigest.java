package com.peltalor.api.common;

/**
 * Identifies code that may read prices past the user's market data permission. Such code holds
 * its own subclass instance, usually an anonymous one, and exchanges it for a
 * {@link PriceSignature}.
 */
public abstract class PriceRequestDigest {

    /**
     * Protected, so a digest exists only as some caller's own subclass.
     */
    protected PriceRequestDigest() {
    }
}

package com.peltalor.api.common;

/**
 * Passed to a tradable's getPriceSigned to read its prices without the user's market data
 * permission. Signatures are only handed out for a {@link PriceRequestDigest}.
 */
public final class PriceSignature {

    /**
     * No public constructor, so getSignature is the only way to get one.
     */
    private PriceSignature() {
    }

    /**
     * @return a signature for the digest, or null without one, which the price lookup rejects
     */
    public static PriceSignature getSignature(PriceRequestDigest digest) {
        // Each call returns a new signature.
        return digest == null ? null : new PriceSignature();
    }
}

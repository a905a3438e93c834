package com.peltalor.api.common;

/**
 * Names of the market status codes carried in price messages (field 19 of a composite price
 * message, or the "MarketStatus" of a STAS price update). Code 0 is an open market.
 */
public final class MarketStatus {

    /** Status names, indexed by code. */
    private static final String[] NAMES = {
        "Open",
        "Pre-open",
        "Closed",
        "Suspended",
        "Halted",
        "Auction",
        "Pre-close",
        "Post-close",
        "Expired"
    };

    /**
     * Holds only static lookups, so it is never instantiated.
     */
    private MarketStatus() {
    }

    /**
     * @return the name of the status code; a code without a name gives "Status " and the code,
     *         e.g. "Status 12", and -1 (no status) gives an empty string
     */
    public static String toString(int code) {
        // -1 means no status at all, so it shows as nothing rather than as a status name.
        if (code == -1) {
            return "";
        }
        // Other negative codes and codes past the table fall through to the numbered form, e.g.
        // "Status 12".
        if (code >= 0 && code < NAMES.length) {
            return NAMES[code];
        }
        return "Status " + code;
    }
}

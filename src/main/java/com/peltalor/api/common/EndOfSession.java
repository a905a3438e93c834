package com.peltalor.api.common;

/**
 * The steps of an exchange's end-of-session processing, in the order the server sends them.
 */
public enum EndOfSession {
    /**
     * Constants follow the server's sending order, so ordinal comparisons follow it too.
     */
    START,
    DATA_SYNC_START,
    SODNLV,
    DATA_SYNC_END,
    END
}

package com.peltalor.api;

/**
 * A future contract date.
 */
public interface Future extends Contract, Underlying {

    /**
     * How a future settles. {@link Tradable#getSubtype()} of a future is the ordinal of its subtype.
     */
    enum SubType {
        /**
         * Order matters: getSubtype() gives the ordinal, so reordering changes its meaning.
         */
        PHYSICALLY_SETTLED, CASH_SETTLED
    }
}

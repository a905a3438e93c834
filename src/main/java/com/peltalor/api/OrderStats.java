package com.peltalor.api;

/**
 * Counts the order actions of a session per exchange and trader account.
 */
public interface OrderStats {

    /**
     * The order actions counted.
     */
    enum CounterType {
        /**
         * One counter per action, kept for each exchange and trader account.
         */
        PLACE_COUNTER,
        AMEND_COUNTER,
        CANCEL_COUNTER,
        FILL_COUNTER
    }
}

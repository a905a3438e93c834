package com.peltalor.api;

import com.peltalor.util.types.Pair;

/**
 * Counts the order actions of a session per exchange and trader account.
 */
public interface OrderStats {

    /**
     * The order actions counted.
     */
    enum CounterType {
        PLACE_COUNTER,
        AMEND_COUNTER,
        CANCEL_COUNTER,
        FILL_COUNTER
    }

    /**
     * Adds to a counter.
     *
     * @param key the (exchange, trader account) pair counted for
     * @param type the counter
     * @param count the amount to add
     */
    void updateStats(Pair<Exchange, TraderAccount> key, CounterType type, int count);
}

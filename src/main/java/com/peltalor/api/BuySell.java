package com.peltalor.api;

/**
 * The side of an order or fill.
 */
public enum BuySell {
    /**
     * CROSS is a buy and a sell matched together, not a single side.
     */
    BUY, SELL, TWO_SIDED, CROSS
}

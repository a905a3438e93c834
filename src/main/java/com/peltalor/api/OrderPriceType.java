package com.peltalor.api;

/**
 * The kinds of price an order type asks for, in the order the type lists them.
 */
public enum OrderPriceType {
    /**
     * The length of a type's price array is its number of required prices.
     */
    LIMIT_PRICE,
    STOP_PRICE
}

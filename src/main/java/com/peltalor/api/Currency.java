package com.peltalor.api;

/**
 * A currency and its rate against the base currency.
 */
public interface Currency {

    /**
     * Commodity.getCurrency() returns a name like this one.
     */
    String getName();

    double getExchangeRate();
}

package com.peltalor.api;

/**
 * A contract that may settle in cash.
 */
public interface CashSettled {

    /**
     * getSessionIdentifier returns a boxed Character so that it can be null.
     */
    boolean isCashSettled();

    /**
     * @return the trading session the contract belongs to, or null
     */
    Character getSessionIdentifier();
}

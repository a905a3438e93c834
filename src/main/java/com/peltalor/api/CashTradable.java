package com.peltalor.api;

/**
 * A cash contract.
 */
public interface CashTradable extends Contract {
}

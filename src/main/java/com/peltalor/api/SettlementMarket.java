package com.peltalor.api;

/**
 * A settlement market contract.
 */
public interface SettlementMarket extends Contract {
}

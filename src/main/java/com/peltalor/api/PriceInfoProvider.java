package com.peltalor.api;

/**
 * Supplies extra price information for a tradable; a reference data manager may have none.
 */
public interface PriceInfoProvider {
}

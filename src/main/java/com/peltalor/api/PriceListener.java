package com.peltalor.api;

import java.util.EventListener;

/**
 * Told about price changes of a tradable.
 */
public interface PriceListener extends EventListener {

    /**
     * Called with one event for each price change.
     */
    void priceChange(PriceEvent evt);
}

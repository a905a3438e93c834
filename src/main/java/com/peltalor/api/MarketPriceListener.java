package com.peltalor.api;

import java.util.EventListener;

/**
 * Told about the last traded price changes of the tradables of a commodity.
 */
public interface MarketPriceListener extends EventListener {

    /**
     * Called with a change in the last traded price. See isListeningTo for which tradables it
     * wants.
     */
    void priceChange(PriceEvent evt);

    /**
     * @return true when this listener wants the prices of the given tradable
     */
    boolean isListeningTo(Tradable tradable);
}

package com.peltalor.api;

/**
 * Publishes the prices of tradables to a price server.
 */
public interface PricePublisher extends PriceConnector {

    /**
     * There are two ways in: a whole tradable, or a single price event.
     */
    void publishPrices(Tradable tradable);

    void publishPrices(PriceEvent priceEvent);
}

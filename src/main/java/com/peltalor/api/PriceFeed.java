package com.peltalor.api;

/**
 * A source of prices. Priceables are subscribed by their subscription id; the feed puts the
 * prices it receives on them.
 */
public interface PriceFeed extends PriceConnector {

    /**
     * Gives the feed the session side that it finds priceables through.
     */
    void setPriceSubscriptionManager(PriceSubscriptionManager priceSubscriptionMgr);

    /**
     * The feed matches incoming prices to the priceable by its subscription id, found through the
     * subscription manager set above.
     */
    void subscribe(Priceable priceable);

    void unsubscribe(Priceable priceable);

    /**
     * Subscribes to the last traded prices of all the tradables of a commodity.
     */
    void subscribeMarket(Commodity commodity);

    /**
     * Market subscriptions are per commodity, apart from those of single priceables.
     */
    void unsubscribeMarket(Commodity commodity);

    /**
     * Subscribes to the exchange wide messages of an exchange.
     */
    void subscribeExchange(Exchange exchange);

    /**
     * Exchange subscriptions cover the exchange wide messages, apart from any price subscriptions.
     */
    void unsubscribeExchange(Exchange exchange);
}

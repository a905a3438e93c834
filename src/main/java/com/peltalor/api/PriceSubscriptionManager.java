package com.peltalor.api;

/**
 * The session side of a price feed: finds priceables and takes exchange messages.
 */
public interface PriceSubscriptionManager {

    /**
     * @return the priceable with the given code, or null
     */
    Priceable getPriceable(String code);

    String getApiVersion();

    String getApiUser();

    /**
     * Takes the message text received from the named exchange.
     */
    void handleExchangeMessage(String exchange, String text);

    Session getCurrentSession();
}

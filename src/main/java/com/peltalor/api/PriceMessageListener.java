package com.peltalor.api;

import java.util.EventListener;

/**
 * Told when a price message arrives for a tradable.
 */
public interface PriceMessageListener extends EventListener {

    /**
     * Called once for each message, with the tradable as source.
     */
    void priceMessageReceived(PriceMessageEvent evt);
}

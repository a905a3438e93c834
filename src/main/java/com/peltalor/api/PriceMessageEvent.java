package com.peltalor.api;

import java.util.EventObject;

/**
 * A price message received for a tradable.
 */
public class PriceMessageEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int priceMessageType;

    public PriceMessageEvent(Tradable tradable, int priceMessageType) {
        super(tradable);
        this.priceMessageType = priceMessageType;
    }

    public Tradable getTradable() {
        return (Tradable) getSource();
    }

    public int getPriceMessageType() {
        return priceMessageType;
    }
}

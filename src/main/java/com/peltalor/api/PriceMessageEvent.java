package com.peltalor.api;

import java.util.EventObject;

/**
 * A price message received for a tradable (the source). The type of message passed in is not
 * kept: nothing reads it.
 */
public class PriceMessageEvent extends EventObject {

    public PriceMessageEvent(Tradable tradable, int priceMessageType) {
        // The tradable becomes the source; a null tradable makes EventObject throw
        // IllegalArgumentException.
        super(tradable);
    }
}

package com.peltalor.api;

import java.util.EventObject;

/**
 * A price change of a tradable. The changes are bit flags of the price fields that changed;
 * 65535 means every field. The total volume and the block trade changes passed in are not kept:
 * nothing reads them.
 */
public class PriceEvent extends EventObject {

    private final Price lastTradedPrice;
    /**
     * Bit flags of the changed price fields; 65535 sets all sixteen low bits, meaning every field
     * changed.
     */
    private final int changes;

    public PriceEvent(Tradable tradable, Price lastTradedPrice, Integer totalVolume, int changes) {
        // Passes no block trade changes; the total volume is dropped by both constructors.
        this(tradable, lastTradedPrice, totalVolume, changes, 0);
    }

    /**
     * @param blockTradeChanges bit flags of the block trade types that changed, see
     *                          {@link BlockTradeVolume.Type#addToBitmap(int)}
     */
    public PriceEvent(Tradable tradable, Price lastTradedPrice, Integer totalVolume, int changes,
            int blockTradeChanges) {
        // The tradable becomes the event source, which getTradable casts back; EventObject throws
        // IllegalArgumentException for a null tradable.
        super(tradable);
        this.lastTradedPrice = lastTradedPrice;
        this.changes = changes;
    }

    public Tradable getTradable() {
        return (Tradable) getSource();
    }

    public Price getLastTradedPrice() {
        return lastTradedPrice;
    }

    public int getChanges() {
        return changes;
    }
}

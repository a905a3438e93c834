package com.peltalor.api;

import java.util.EventObject;

/**
 * A price change of a tradable. The changes are bit flags of the price fields that changed;
 * 65535 means every field.
 */
public class PriceEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Price lastTradedPrice;
    private final Integer totalVolume;
    private final int changes;
    private final int blockTradeChanges;

    public PriceEvent(Tradable tradable, Price lastTradedPrice, Integer totalVolume, int changes) {
        this(tradable, lastTradedPrice, totalVolume, changes, 0);
    }

    /**
     * @param blockTradeChanges bit flags of the block trade types that changed, see
     *                          {@link BlockTradeVolume.Type#addToBitmap(int)}
     */
    public PriceEvent(Tradable tradable, Price lastTradedPrice, Integer totalVolume, int changes,
            int blockTradeChanges) {
        super(tradable);
        this.lastTradedPrice = lastTradedPrice;
        this.totalVolume = totalVolume;
        this.changes = changes;
        this.blockTradeChanges = blockTradeChanges;
    }

    public Tradable getTradable() {
        return (Tradable) getSource();
    }

    public Price getLastTradedPrice() {
        return lastTradedPrice;
    }

    public Integer getTotalVolume() {
        return totalVolume;
    }

    public int getChanges() {
        return changes;
    }

    public int getBlockTradeChanges() {
        return blockTradeChanges;
    }
}

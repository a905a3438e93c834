package com.peltalor.api;

import java.util.Date;

/**
 * A request for quote seen on a tradable.
 */
public class RFQ {

    /**
     * The side a quote is requested for.
     */
    public enum Side {
        BID, OFFER, TWOSIDED, CROSS, NONE
    }

    /**
     * The kind of request.
     */
    public enum Type {
        INDICATIVE, TRADABLE, NORMAL
    }

    private final Tradable tradable;
    private final Price price;
    private final int previousVolume;
    private final Date changeTime;
    private final Type type;
    private final Side side;

    /**
     * @param price          the requested volume, carried as a price
     * @param previousVolume the volume of the previous request of this type and side
     */
    public RFQ(Tradable tradable, Price price, int previousVolume, Date changeTime, Type type, Side side) {
        this.tradable = tradable;
        this.price = price;
        this.previousVolume = previousVolume;
        this.changeTime = changeTime;
        this.type = type;
        this.side = side;
    }

    public Tradable getTradable() {
        return tradable;
    }

    public Price getPrice() {
        return price;
    }

    public int getVolume() {
        return price == null ? 0 : price.getVolume();
    }

    public int getPreviousVolume() {
        return previousVolume;
    }

    public Date getChangeTime() {
        return changeTime;
    }

    public Type getType() {
        return type;
    }

    public Side getSide() {
        return side;
    }
}

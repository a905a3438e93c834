package com.peltalor.api;

import java.util.Date;

/**
 * A request for quote seen on a tradable. Its figures are not kept: nothing reads them.
 */
public class RFQ {

    /**
     * The side a quote is requested for.
     */
    public enum Side {
        /**
         * NONE is a side of its own, used instead of null for a request without a side.
         */
        BID, OFFER, TWOSIDED, CROSS, NONE
    }

    /**
     * The kind of request.
     */
    public enum Type {
        INDICATIVE, TRADABLE, NORMAL
    }

    /**
     * @param price          the requested volume, carried as a price
     * @param previousVolume the volume of the previous request of this type and side
     */
    public RFQ(Tradable tradable, Price price, int previousVolume, Date changeTime, Type type, Side side) {
    }
}

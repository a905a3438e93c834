package com.peltalor.api;

import java.util.Date;

/**
 * Something that changes a trader position: a fill or a start of day position.
 */
public interface PositionAdjustment {

    /**
     * Bought and sold lots are kept as two counts rather than one net figure.
     */
    int getBoughtLots();

    int getSoldLots();

    /**
     * @return the price the lots were traded at, or null
     */
    Price getPrice();

    /**
     * @return when the adjustment was made
     */
    Date getTimestamp();

    /**
     * @return the trade date the adjustment belongs to, or null
     */
    Date getTradeDate();

    /**
     * The expiry status of the adjustment.
     */
    ExpiryStatus getExpiryStatus();
}

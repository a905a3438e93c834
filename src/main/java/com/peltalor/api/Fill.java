package com.peltalor.api;

import java.util.Date;
import java.util.List;

/**
 * A fill: lots of an order traded at a price. As a {@link PositionAdjustment} it adds its lots to
 * the trader position of its account and tradable.
 */
public interface Fill extends PositionAdjustment {

    /**
     * Two sequences follow: one numbers the host message, the other links the fill to an order
     * history record.
     */
    String getId();

    /**
     * @return the order filled, or null when it is not known
     */
    Order getOrder();

    Tradable getTradable();

    TraderAccount getTraderAccount();

    BuySell getBuySell();

    int getLots();

    FillType getFillType();

    Date getTimeFilled();

    Date getTimeHostReceived();

    /**
     * @return the user whose order was filled
     */
    String getUserName();

    /**
     * @return the order sequence number of the host message that carried the fill
     */
    long getSequence();

    /**
     * @return the sequence number of the order history record that the fill belongs to
     */
    long getOrderHistorySequence();

    /**
     * A compound fill's parts come from getSubObjects, which may be null. getSubObjectCount gives
     * how many there are.
     */
    boolean isCompound();

    boolean isDrillable();

    int getSubObjectCount();

    /**
     * @return the parts of a compound fill, or null
     */
    List getSubObjects();
}

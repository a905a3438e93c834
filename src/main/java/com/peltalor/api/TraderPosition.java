package com.peltalor.api;

import java.util.Iterator;

import javax.swing.ListModel;

/**
 * The position of one trader account in one tradable: the lots bought and sold, the adjustments
 * (fills, start of day position) that make them up, the working orders by price, and the margin
 * figures worked out from them.
 */
public interface TraderPosition {

    Tradable getTradable();

    TraderAccount getTraderAccount();

    /**
     * Lots bought. A fill counts two-sided and cross lots as both bought and sold, so they add to
     * this count and to getSoldLots.
     */
    int getBoughtLots();

    int getSoldLots();

    /**
     * @return the fills and other adjustments of the position, oldest first
     */
    ListModel getPositionAdjustments();

    boolean hasPositionAdjustments();

    /**
     * @return the working orders at a price, or null when there are none
     */
    OrderPositionEntry getOrderPositionEntry(Price price);

    /**
     * @return the working orders, one entry per price
     */
    Iterator<OrderPositionEntry> getOrderPositionEntries();

    /**
     * Listeners hear of changes to fills, adjustments and working orders; totals have
     * TotalPositionListener.
     */
    void addTraderPositionListener(TraderPositionListener listener);

    void removeTraderPositionListener(TraderPositionListener listener);

    ExpiryStatus getExpiryStatus();

    /**
     * Works the open position exposure out again from the account's rating.
     */
    void fetchBuyingPower();

    /**
     * @return the open position exposure as a percentage of the account's loss limit
     */
    double getOpenExposure();

    /**
     * @return the open position exposure as an amount
     */
    double getRawOPE();

    double getTotalMarginPaid();

    double getPositionMargin();

    /**
     * @return the profit and loss as a percentage of the account's start of day loss limit
     */
    double getPLBurnRate();
}

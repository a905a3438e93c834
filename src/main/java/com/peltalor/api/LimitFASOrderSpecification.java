package com.peltalor.api;

import java.util.Date;

/**
 * The specification of a limit FAS order, which shows a main volume and keeps a hidden volume
 * back.
 */
public class LimitFASOrderSpecification extends OrderSpecification {

    /**
     * The other arguments are those of {@link OrderSpecification}.
     *
     * @param mainVolume the lots shown
     * @param hiddenVolume the lots kept back
     */
    public LimitFASOrderSpecification(BuySell buySell, Tradable tradable,
                                      TraderAccount traderAccount, OrderType orderType,
                                      Price price, Price price2, int lots, boolean inactive,
                                      int openClose, Date gtd, String reference, int mainVolume,
                                      int hiddenVolume) {
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
        // The volumes go through the inherited setters once the base constructor has run. Lots is
        // passed separately and is not checked against them.
        setMainVolume(mainVolume);
        setHiddenVolume(hiddenVolume);
    }
}

package com.peltalor.api;

import java.util.Date;

/**
 * The specification of a LIFFE against actuals trade: a buy and a sell order, the other side
 * being the {@link #getOpposingOrderSpecification() opposing specification}, each side naming the
 * user of its counterparty.
 */
public class LiffeAgainstActualsOrderSpecification extends OrderSpecification {

    /**
     * Both users stay null until set; the constructor does not take them.
     */
    private String bidUser;
    private String offerUser;

    /**
     * The arguments are those of {@link OrderSpecification}.
     */
    public LiffeAgainstActualsOrderSpecification(BuySell buySell, Tradable tradable,
            TraderAccount traderAccount, OrderType orderType, Price price, Price price2, int lots,
            boolean inactive, int openClose, Date gtd, String reference) {
        // Every argument goes to the base class unchanged, and the users are set afterwards
        // through the setters.
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
    }

    /**
     * @return the user of the buying side, sent with a buy order
     */
    public String getBidUser() {
        return bidUser;
    }

    /**
     * May be left null. The getter hands back whatever was set, unchecked.
     */
    public void setBidUser(String bidUser) {
        this.bidUser = bidUser;
    }

    /**
     * @return the user of the selling side, sent with a sell order
     */
    public String getOfferUser() {
        return offerUser;
    }

    public void setOfferUser(String offerUser) {
        this.offerUser = offerUser;
    }
}

package com.peltalor.api.common;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;

import java.util.Date;

/**
 * The position an account holds in a tradable at the start of the trading day, as sent by the
 * server: the long position counts as bought lots and the short position as sold lots.
 */
public class StartOfDayPositionAdjustment implements PositionAdjustment {

    /**
     * All fields are fixed at construction; the tradable is not among them.
     */
    private final TraderAccount traderAccount;
    private final int longPosition;
    private final int shortPosition;
    private final Price price;
    private final Date timestamp;
    private final Date tradeDate;

    /**
     * @param tradable the tradable of the position (not kept: nothing reads it)
     * @param price the price the position is valued at
     * @param tradeDateAndTime when the position was taken; the trade date is used when null
     * @param tradeDate the trade date the position belongs to
     */
    public StartOfDayPositionAdjustment(Tradable tradable, TraderAccount traderAccount, int longPosition,
            int shortPosition, Price price, Date tradeDateAndTime, Date tradeDate) {
        this.traderAccount = traderAccount;
        this.longPosition = longPosition;
        this.shortPosition = shortPosition;
        this.price = price;
        // A position sent without its own time is stamped with the trade date, so the timestamp is
        // null only when both dates are.
        this.timestamp = tradeDateAndTime != null ? tradeDateAndTime : tradeDate;
        this.tradeDate = tradeDate;
    }

    public TraderAccount getTraderAccount() {
        return traderAccount;
    }

    /**
     * The long position is reported as if bought and the short position as if sold, so the two are
     * kept separately, never netted.
     */
    public int getBoughtLots() {
        return longPosition;
    }

    public int getSoldLots() {
        return shortPosition;
    }

    public Price getPrice() {
        return price;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Date getTradeDate() {
        return tradeDate;
    }

    /**
     * @return always VALID: a start-of-day position is replaced, not expired
     */
    public ExpiryStatus getExpiryStatus() {
        return ExpiryStatus.VALID;
    }
}

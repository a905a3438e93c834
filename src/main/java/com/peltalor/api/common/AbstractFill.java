package com.peltalor.api.common;

import com.peltalor.api.BuySell;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.Order;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.util.PropertyChangeSupportEx;

import java.util.Date;

/**
 * Base of the API's fills: the values every fill carries, set by the subclass, and the fill's
 * property change support. As a position adjustment a fill counts its lots as bought or sold by
 * its side; two-sided and cross fills count them as both.
 */
public abstract class AbstractFill extends PropertyChangeSupportEx implements Fill {

    /**
     * Set by the subclass; the getters return the fields as they are, so any may be null until
     * set.
     */
    protected String fillId;
    protected Order order;
    protected Tradable tradable;
    protected BuySell buySell;
    protected int lots;
    protected Price price;
    protected FillType fillType;
    protected int openClose;
    protected Date timeFilled;
    protected Date timeHostReceived;
    protected Date tradeDate;
    protected String userName;

    public String getId() {
        return fillId;
    }

    /**
     * @return the order filled, or null when it is not known
     */
    public Order getOrder() {
        return order;
    }

    public Tradable getTradable() {
        return tradable;
    }

    public BuySell getBuySell() {
        return buySell;
    }

    public int getLots() {
        return lots;
    }

    public Price getPrice() {
        return price;
    }

    public FillType getFillType() {
        return fillType;
    }

    public int getOpenClose() {
        return openClose;
    }

    public Date getTimeFilled() {
        return timeFilled;
    }

    public Date getTimeHostReceived() {
        return timeHostReceived;
    }

    /**
     * @return the trading day the fill belongs to, or null when it was not given
     */
    public Date getTradeDate() {
        return tradeDate;
    }

    public String getUserName() {
        return userName;
    }

    public int getBoughtLots() {
        // Buys count their lots as bought; two-sided and cross fills count them on both sides, so
        // a cross of 5 lots adds 5 bought and 5 sold.
        return buySell == BuySell.BUY || isBothSides() ? lots : 0;
    }

    public int getSoldLots() {
        return buySell == BuySell.SELL || isBothSides() ? lots : 0;
    }

    private boolean isBothSides() {
        // Any other side, including null, counts on neither side and gives 0 bought and 0 sold.
        return buySell == BuySell.TWO_SIDED || buySell == BuySell.CROSS;
    }

    /**
     * @return when the fill happened, or when the host received it if the fill time is missing
     */
    public Date getTimestamp() {
        return timeFilled != null ? timeFilled : timeHostReceived;
    }

    /**
     * Consistent with fills that compare by id.
     */
    @Override
    public int hashCode() {
        // Only the id is used, so fills with one id share a hash; fills without an id all hash to
        // 0.
        return fillId != null ? fillId.hashCode() : 0;
    }
}

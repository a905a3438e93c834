package com.peltalor.api.common;

import com.peltalor.api.Price;

/**
 * One order in a tradable's order-by-order depth: its volume, the firm that owns it and the price
 * level it sits at.
 */
public class CounterpartyOrder {

    private int lots;
    private String firmID;
    /**
     * Null until setPrice is called; the constructor sets only lots and firm.
     */
    private Price price;

    public CounterpartyOrder(int lots, String firmID) {
        this.lots = lots;
        this.firmID = firmID;
    }

    public int getLots() {
        return lots;
    }

    public void setLots(int lots) {
        this.lots = lots;
    }

    public void setFirmID(String firmID) {
        this.firmID = firmID;
    }

    public void setPrice(Price price) {
        this.price = price;
    }
}

/*
 * Allocation of one leg, filled from a received message: exchange, commodity, contract date,
 * buy/sell side and lot count. Each is read and written through the inherited typed accessors
 * under its short key.
 */
package com.peltalor.stas;

public class LegAllocation extends AbstractStasObject {

    public LegAllocation(StasMessage message) {
        super("Dummy");
        setValues(message, null);
    }

    public String getExchange() {
        return getValue("Ex");
    }

    public void setExchange(String exchange) {
        setValue("Ex", exchange);
    }

    public String getCommodity() {
        return getValue("C");
    }

    public void setCommodity(String commodity) {
        setValue("C", commodity);
    }

    public String getContractDate() {
        return getValue("CD");
    }

    public void setContractDate(String date) {
        setValue("CD", date);
    }

    public OrderSide getSide() {
        return getSideValue("BS");
    }

    public void setSide(OrderSide side) {
        setSideValue("BS", side);
    }

    public int getLots() {
        // 0 is passed as the default value for TLt.
        return getIntValue("TLt", 0);
    }

    public void setLots(int lots) {
        setIntValue("TLt", lots);
    }

}

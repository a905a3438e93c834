package com.peltalor.stas;

/**
 * Represents a price change notification from the server.
 */
public class PriceChange extends AbstractStasObject {
    /**
     * Message id passed to the base constructor and used by the handler to match incoming
     * PRICE_CHANGE messages.
     */
    public static final String ID = "PRICE_CHANGE";

    /** Different values for the related sots */
    public static final String
        VOLUME_CHANGE = "VolChange",
        AT_BEST = "AtBest";

    /**
     * Built with a null second argument, unlike ReportRequest which passes "Snt".
     */
    public static final MessageHandler<PriceChange> MESSAGE_HANDLER =
        new DefaultMessageHandler<>(
            PriceChange.class, null, ID);

    /**
     * Creates a new empty {@link PriceChange}.
     */
    public PriceChange() {
        super(ID);
    }

    /**
     * @return Gets the exchange identifier for this price change.
     */
    public String getExchange() {
        return getValue("Ex");
    }

    /**
     * Sets the exchange identifier for this price change.
     * @param value the exchange id
     */
    public void setExchange(String value) {
        setValue("Ex", value);
    }

    /**
     * @return Returns the commodity for this price change.
     */
    public String getCommodity() {
        return getValue("C");
    }

    /**
     * Sets the commodity for this price change.
     * @param value the value to set
     */
    public void setCommodity(String value) {
        setValue("C", value);
    }

    /**
     * @return Returns the contract date.
     */
    public String getContractDate() {
        return getValue("CD");
    }

    /**
     * Sets the contract date for this price change.
     * @param value the value
     */
    public void setContractDate(String value) {
        setValue("CD", value);
    }

    /**
     * @return Returns the price for this price change.
     */
    public String getPrice() {
        return getValue("Pr");
    }

    /**
     * Sets the price for this price change.
     * @param value the price
     */
    public void setPrice(String value) {
        setValue("Pr", value);
    }

    /**
     * @return Returns the volume change for this price change.
     */
    public int getVolumeChange() {
        // Returns 0 when the VolChange field is absent, so a missing value is indistinguishable
        // from no change.
        return getIntValue(VOLUME_CHANGE, 0);
    }

    /**
     * Sets the volume change for this price change.
     * @param value the new volume change
     */
    public void setVolmeChange(int value) {
        setIntValue(VOLUME_CHANGE, value);
    }

    /**
     * @return Returns <code>true</code> if the price change is at best.
     */
    public boolean isAtBest() {
        // Stored as a yes/no field under the AtBest key shared with the constant above.
        return getYesNoValue(PriceChange.AT_BEST);
    }

    /**
     * Sets the <code>atBest</code> state for this price change.
     * @param value the new state
     */
    public void setAtBest(boolean value) {
        setYesNoValue(PriceChange.AT_BEST, value);
    }

    /**
     * @return Returns the order side for this price change.
     */
    public OrderSide getSide() {
        // Only "1" maps to BUY; "2", null, an absent field or any other value all read back as
        // SELL.
        String sideValue = getValue("BS");
        if ("1".equals(sideValue)) {
            return OrderSide.BUY;
        }
        return OrderSide.SELL;
    }

    /**
     * Sets the {@link OrderSide} for this price change.
     * @param side the order side
     */
    public void setSide(OrderSide side) {
        String buySell;
        // Any side other than BUY, including null, is written as "2" and so reads back as SELL.
        if (side == OrderSide.BUY) {
            buySell = "1";
        } else {
            buySell = "2";
        }

        setValue("BS", buySell);
    }
}

package com.peltalor.api;

/**
 * A price of a tradable, on its tick grid, with the volume at that price. Prices order by value.
 */
public interface Price extends Comparable<Price> {

    /**
     * @return the price as a number
     */
    double getPrice();

    /**
     * The volume at this price. It takes no part in ordering, since prices order by value alone.
     */
    int getVolume();

    /**
     * @return the price as text in the plain format the price messages use
     */
    String getStringValue();

    /**
     * @param localised whether the locale's decimal separator is used
     * @param grouped   whether digits are grouped in thousands
     * @return the price as text; with both flags false this is {@link #getStringValue()}
     */
    String getStringValue(boolean localised, boolean grouped);

    /**
     * @return the time the price last changed, in milliseconds
     */
    long getChangeTime();

    /**
     * @return true when the price differs from the price it replaced
     */
    boolean hasPriceMoved();

    /**
     * @return the number of ticks this price is above the other price; negative when below
     */
    int getPriceOffset(Price other);
}

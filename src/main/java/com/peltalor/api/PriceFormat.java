package com.peltalor.api;

/**
 * Turns values and text into prices on the tick grid of a tradable.
 */
public interface PriceFormat {

    /**
     * @return the price for the text, or null when the text is not a price
     */
    Price getPriceFor(String price);

    /**
     * @return the price nearest to the value, rounded as asked, with the given volume
     */
    Price getPriceFor(double price, int volume, RoundingPreferences rounding);

    /**
     * @return the number of decimals the prices of this format are shown with
     */
    int getDecimals();
}

package com.peltalor.api.common.prices;

/**
 * Stands in for every price of a tradable whose market data the user may not see: it has no
 * value, no volume and empty text, so it reads as "no price" wherever it is shown or sent.
 */
public class RestrictedPriceImpl extends AbstractPrice {

    /**
     * Holds no state of its own, so every instance reads the same.
     */
    public RestrictedPriceImpl() {
        super(0.0, null);
    }

    @Override
    public String getStringValue() {
        // Empty text rather than a formatted zero, so a restricted price never shows as 0.
        return "";
    }
}

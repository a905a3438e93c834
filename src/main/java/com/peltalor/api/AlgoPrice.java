package com.peltalor.api;

import com.peltalor.api.common.prices.AbstractPriceFormat;

/**
 * An algo value that is a price, written in the API price format of the order's tradable.
 */
public class AlgoPrice extends AlgoValue {

    private final PriceFormat priceFormat;

    /**
     * @param tag the tag the price belongs to
     * @param price the price
     * @param priceFormat the price format of the order's tradable
     */
    public AlgoPrice(AlgoTag tag, Price price, PriceFormat priceFormat) {
        super(tag, price);
        this.priceFormat = priceFormat;
    }

    /**
     * The price as the host expects it; without an API price format the price's own string value
     * is used.
     */
    @Override
    public String getValueString() {
        Price price = (Price) getValue();
        // A missing price is sent as "tag=" with nothing after it.
        if (price == null) {
            return "";
        }
        // Only an AbstractPriceFormat can write the API form. Any other format, or a null one,
        // falls back to the price's own string.
        if (priceFormat instanceof AbstractPriceFormat) {
            return ((AbstractPriceFormat) priceFormat).formatAPIPrice(price);
        }
        return price.getStringValue();
    }
}

package com.peltalor.api.common.prices;

import com.peltalor.api.Tradable;

import java.math.BigDecimal;

/**
 * Shows prices as plain decimals with as many places as the ticks per point (a power of ten) or
 * the tick size need, e.g. 98.25 for 100 ticks per point.
 */
public class DecimalPriceFormat extends AbstractPriceFormat {

    DecimalPriceFormat(int tpp, double tickSize, Tradable tradable) {
        super(tpp, tickSize, tradable);
    }

    /**
     * A decimal format for any ticks per point, e.g. to show a fractional tradable's prices as
     * decimals.
     */
    public static DecimalPriceFormat getInstance(int tpp, double tickSize) {
        // Made without a tradable, so parse errors name none.
        return new DecimalPriceFormat(tpp, tickSize, null);
    }

    @Override
    protected String format(double value, boolean localised, boolean grouped) {
        // The plain text is the same as formatAPIPrice: a '.' separator, no groups and no
        // exponent.
        if (!localised && !grouped) {
            return toDecimalText(value);
        }
        return formatNumber(BigDecimal.valueOf(value), scaleFor(value), localised, grouped);
    }
}

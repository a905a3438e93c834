package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;

/**
 * The volume bid (price type 0) or offered (price type 1) at market. It shows as "MKT" and takes
 * the value of the tradable's best limit price on its side, so it sorts at the top of the book.
 */
public class MarketPrice extends AbstractPrice {

    private static final String MARKET_TEXT = "MKT";

    private final Tradable tradable;

    public MarketPrice(int priceType, int volume, Tradable tradable) {
        // The stored 0.0 is never read, since getPrice looks the value up on each call.
        super(0.0, formatOf(tradable));
        this.tradable = tradable;
        setPriceType(priceType);
        setVolume(volume);
    }

    private static AbstractPriceFormat formatOf(Tradable tradable) {
        PriceFormat format = tradable != null ? tradable.getPriceFormat() : null;
        return format instanceof AbstractPriceFormat ? (AbstractPriceFormat) format : null;
    }

    /**
     * @return the best bid (or offer) level of the tradable, or 0 when there is none
     */
    @Override
    public double getPrice() {
        // Price type 1 reads the tradable's price at 50, any other type at 30; compareTo also goes
        // through getPrice, so comparisons use the level read at that moment.
        Price best = tradable != null ? tradable.getPrice(getPriceType() == 1 ? 50 : 30) : null;
        return best != null ? best.getPrice() : 0.0;
    }

    @Override
    public String getStringValue() {
        return MARKET_TEXT;
    }
}

package com.peltalor.api;

import java.util.Date;

/**
 * The specification of an iceberg order, which shows only a clip of its lots at a time: either a
 * clip of fixed size or one of random size between a minimum and {@link #getClipSize()}.
 */
public class IcebergOrderSpecification extends OrderSpecification {

    private final boolean random;
    private final int minimumClipSize;

    /**
     * An iceberg with a fixed clip; the other arguments are those of {@link OrderSpecification}.
     *
     * @param clipSize the lots shown at a time
     */
    public IcebergOrderSpecification(BuySell buySell, Tradable tradable,
                                     TraderAccount traderAccount, OrderType orderType, Price price,
                                     Price price2, int lots, boolean inactive, int openClose,
                                     Date gtd, String reference, int clipSize) {
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
        this.random = false;
        // With a fixed clip, the minimum equals the clip, so a clip of 10 gives a minimum of 10
        // and a clip size of 10.
        this.minimumClipSize = clipSize;
        setClipSize(clipSize);
    }

    /**
     * An iceberg with a clip of random size; the other arguments are those of
     * {@link OrderSpecification}.
     *
     * @param minimumClipSize the fewest lots shown at a time
     * @param maximumClipSize the most lots shown at a time
     */
    public IcebergOrderSpecification(BuySell buySell, Tradable tradable,
                                     TraderAccount traderAccount, OrderType orderType, Price price,
                                     Price price2, int lots, boolean inactive, int openClose,
                                     Date gtd, String reference, int minimumClipSize,
                                     int maximumClipSize) {
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
        // The bounds are stored as given. This class compares them neither with each other nor
        // with lots.
        this.random = true;
        this.minimumClipSize = minimumClipSize;
        // The inherited clip size holds the maximum, so with a minimum of 5 and a maximum of 20,
        // getClipSize() is 20 and between 5 and 20 lots show.
        setClipSize(maximumClipSize);
    }

    /**
     * @return true if the clip size is random
     */
    public boolean isRandom() {
        return random;
    }

    /**
     * @return the fewest lots shown at a time; the fixed clip size when it is not random
     */
    public int getMinimumClipSize() {
        return minimumClipSize;
    }
}

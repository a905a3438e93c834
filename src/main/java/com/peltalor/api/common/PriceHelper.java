package com.peltalor.api.common;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RefDataManager;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.AbstractPrice;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out prices that combine a tradable's outright depth with its implied prices.
 */
public final class PriceHelper {

    /** Depth levels per side: bids in price types 30 to 49, offers in 50 to 69. */
    private static final int DEPTH = 20;

    private PriceHelper() {
    }

    /**
     * The bid (price type 0 or 30 to 49) or offer (1 or 50 to 69) at the given level of the book
     * that merges the outright depth with the implied bid (type 2) or offer (type 3). The implied
     * price takes its place by value; where it equals an outright level the two volumes are added
     * and the level is marked implied.
     *
     * @return the merged price at that level, or null when the book is not that deep
     */
    public static Price calculateImpliedPrice(Tradable tradable, int index, RefDataManager refDataManager) {
        // Types 0 and 30 to 49 are bids; every other index is taken as an offer.
        boolean bid = index == 0 || (index >= 30 && index < 50);
        int firstLevel = bid ? 30 : 50;
        // E.g. index 33 is bid level 3, and 0 or 1 is the top level.
        int level = (index == 0 || index == 1) ? 0 : index - firstLevel;

        List<Price> book = new ArrayList<Price>();
        // Stops at the first missing level, so the book holds only consecutive levels.
        for (int i = 0; i < DEPTH; i++) {
            Price p = tradable.getPrice(firstLevel + i);
            if (p == null) {
                break;
            }
            book.add(p);
        }

        Price implied = tradable.getPrice(bid ? 2 : 3);
        if (implied != null) {
            int i = 0;
            // bids run from the highest price down, offers from the lowest up
            while (i < book.size() && isBetter(book.get(i), implied, bid)) {
                i++;
            }
            // E.g. 5 outright lots at the implied price plus 3 implied lots make one implied level
            // of 8.
            if (i < book.size() && book.get(i).compareTo(implied) == 0) {
                Price outright = book.get(i);
                book.set(i, createImpliedPrice(tradable, outright.getPrice(),
                        outright.getVolume() + implied.getVolume(), index, refDataManager));
            } else {
                // Otherwise the implied price is inserted, pushing worse levels down, so the book
                // can hold DEPTH + 1 levels.
                book.add(i, implied);
            }
        }
        // Null when the level is beyond the book, e.g. any level of an empty book with no implied
        // price.
        return level >= 0 && level < book.size() ? book.get(level) : null;
    }

    private static boolean isBetter(Price price, Price other, boolean bid) {
        return bid ? price.compareTo(other) > 0 : price.compareTo(other) < 0;
    }

    private static Price createImpliedPrice(Tradable tradable, double value, int volume, int priceType,
            RefDataManager refDataManager) {
        PriceFormat format = refDataManager.getPriceFormat(tradable.getTicksPerPoint(), tradable.getTickSize());
        // The summed level is rounded to the nearest tick of the tradable's price format.
        Price price = format.getPriceFor(value, volume, RoundingPreferences.ROUND_NEAREST);
        if (price instanceof AbstractPrice) {
            ((AbstractPrice) price).setImpliedFlag(true);
            ((AbstractPrice) price).setPriceType(priceType);
        }
        return price;
    }
}

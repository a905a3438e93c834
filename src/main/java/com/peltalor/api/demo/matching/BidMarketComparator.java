package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;

import java.util.Comparator;

/**
 * Orders bid prices highest first, so the best bid is the first key of the map.
 */
public class BidMarketComparator implements Comparator<Price> {
    @Override
    public int compare(Price o1, Price o2) {
        // Reverse natural order for bids (i.e. bids run highest to lowest)
        return o2.compareTo(o1);
    }
}

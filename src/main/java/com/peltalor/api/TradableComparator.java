package com.peltalor.api;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders tradables for display: by expiry date, earliest first; then by type; options of the
 * same expiry by strike and calls before puts; anything else by subtype; and last by code, so
 * that only the same tradable compares equal. Nulls sort last.
 */
public class TradableComparator implements Comparator<Tradable> {

    @Override
    public int compare(Tradable t1, Tradable t2) {
        if (t1 == t2) {
            return 0;
        }
        if (t1 == null || t2 == null) {
            return t1 == null ? 1 : -1;
        }
        int result = compareNullsLast(t1.getExpiryDate(), t2.getExpiryDate());
        if (result == 0) {
            result = compareNullsLast(t1.getType(), t2.getType());
        }
        if (result == 0 && t1 instanceof Option && t2 instanceof Option) {
            // Strikes are compared only when both are options; mixed kinds were already separated
            // by type.
            result = compareNullsLast(((Option) t1).getStrikePrice(), ((Option) t2).getStrikePrice());
        }
        if (result == 0) {
            // For options of one strike, subtype 0 (call) comes before 1 (put).
            result = t1.getSubtype() - t2.getSubtype();
        }
        if (result == 0) {
            result = compareNullsLast(t1.getCode(), t2.getCode());
        }
        return result;
    }

    /**
     * A null value sorts after any non-null one, and two nulls are equal.
     */
    private static <T extends Comparable<? super T>> int compareNullsLast(T v1, T v2) {
        if (v1 == null || v2 == null) {
            return v1 == v2 ? 0 : (v1 == null ? 1 : -1);
        }
        return v1.compareTo(v2);
    }
}

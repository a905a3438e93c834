package com.peltalor.core.common.strategyval;

import com.peltalor.api.Contract;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.Option;
import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells whether a list of tradables can be the legs of one kind of strategy. The leg count must
 * lie within the validator's bounds, then the first leg and the whole list are checked by the
 * subclass.
 */
public abstract class StrategyLegValidator {

    /** Option subtype of a call; any other option subtype (1) is a put. */
    protected static final int CALL = 0;
    /** In an option pattern: a leg that may be a call or a put. */
    protected static final int ANY = -1;

    /**
     * These bounds are inclusive. CoveredStrategyValidator reads them to derive its own bounds.
     */
    protected final int minLegs;
    protected final int maxLegs;

    protected StrategyLegValidator(int minLegs, int maxLegs) {
        this.minLegs = minLegs;
        this.maxLegs = maxLegs;
    }

    /**
     * @return true when the legs, in the order given, fit this kind of strategy
     */
    public boolean acceptLegs(List<Tradable> legs) {
        // A null list or a count outside [minLegs, maxLegs] is rejected here, before any subclass
        // check runs.
        if (legs == null || legs.size() < minLegs || legs.size() > maxLegs) {
            return false;
        }
        for (Tradable leg : legs) {
            // Null legs are refused here, so the helpers below can call methods on every leg
            // without null checks.
            if (leg == null) {
                return false;
            }
        }
        // The && short-circuits, so checkAllLegs runs only when the first leg passes.
        return checkFirstLeg(legs.get(0)) && checkAllLegs(legs);
    }

    protected abstract boolean checkFirstLeg(Tradable tradable);

    protected abstract boolean checkAllLegs(List<Tradable> tradables);

    protected static boolean isFuture(Tradable t) {
        return t.getType() == Tradable.Type.FUTURE;
    }

    protected static boolean isOption(Tradable t) {
        // Both tests are needed, because sameStrike casts to Option.
        return t.getType() == Tradable.Type.OPTION && t instanceof Option;
    }

    /**
     * @return true for an option whose call/put side matches: {@link #CALL}, {@link #PUT} or
     *         {@link #ANY}
     */
    protected static boolean isOption(Tradable t, int callPut) {
        if (!isOption(t)) {
            return false;
        }
        if (callPut == ANY) {
            return true;
        }
        // Only CALL is compared, so any other subtype, or any other callPut value except ANY,
        // means put.
        return (t.getSubtype() == CALL) == (callPut == CALL);
    }

    /**
     * @return the delivery month as a month count (year * 12 + month), or -1 when unknown
     */
    protected static int monthIndex(Tradable t) {
        DeliveryMonth dm = t instanceof Contract ? ((Contract) t).getDeliveryMonth() : null;
        // Months Y*12+12 and (Y+1)*12+1 differ by 1, so month gaps stay right across a year end.
        return dm == null ? -1 : dm.getDeliveryYear() * 12 + dm.getDeliveryMonth();
    }

    protected static boolean sameMonth(Tradable a, Tradable b) {
        int m = monthIndex(a);
        // An unknown month never matches, not even another unknown month.
        return m >= 0 && m == monthIndex(b);
    }

    protected static boolean sameStrike(Tradable a, Tradable b) {
        // Both legs must be Option instances. A null strike never matches, and "100" and "100.0"
        // count as different.
        String strike = ((Option) a).getStrikeAsString();
        return strike != null && strike.equals(((Option) b).getStrikeAsString());
    }

    /**
     * @return true when every leg has the first leg's commodity
     */
    protected static boolean sameCommodity(List<Tradable> legs) {
        Object commodity = legs.get(0).getCommodity();
        for (Tradable t : legs) {
            // Commodities are compared by identity, not equals, and a null commodity fails. The
            // list must not be empty.
            if (commodity == null || t.getCommodity() != commodity) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when no two legs have the same commodity
     */
    protected static boolean distinctCommodities(List<Tradable> legs) {
        List<Object> seen = new ArrayList<Object>();
        for (Tradable t : legs) {
            Object commodity = t.getCommodity();
            // Unlike sameCommodity, this test uses equals, through contains.
            if (commodity == null || seen.contains(commodity)) {
                return false;
            }
            seen.add(commodity);
        }
        return true;
    }

    /**
     * @return true when every leg is in a different known delivery month
     */
    protected static boolean distinctMonths(List<Tradable> legs) {
        List<Integer> seen = new ArrayList<Integer>();
        for (Tradable t : legs) {
            int m = monthIndex(t);
            // An unknown month fails, as does a repeat.
            if (m < 0 || seen.contains(m)) {
                return false;
            }
            seen.add(m);
        }
        return true;
    }

    /**
     * Consecutive months of one contract cycle: all different and, once sorted, the same number of
     * months apart (one month apart for a monthly contract, three for a quarterly one).
     *
     * @return true when the legs' delivery months are consecutive in that sense
     */
    protected static boolean consecutiveMonths(List<Tradable> legs) {
        // Known, distinct months guarantee that the sorted gaps are all positive.
        if (!distinctMonths(legs)) {
            return false;
        }
        List<Integer> months = new ArrayList<Integer>();
        for (Tradable t : legs) {
            months.add(monthIndex(t));
        }
        Collections.sort(months);
        // Every gap must equal the first gap. For example, months 3, 6, 9 pass, while 3, 6, 12
        // fail. A single leg passes.
        int step = months.size() > 1 ? months.get(1) - months.get(0) : 1;
        for (int i = 1; i < months.size(); i++) {
            if (months.get(i) - months.get(i - 1) != step) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the legs of the given type, in order
     */
    protected static List<Tradable> legsOfType(List<Tradable> legs, Tradable.Type type) {
        List<Tradable> result = new ArrayList<Tradable>();
        for (Tradable t : legs) {
            // The input order is kept, which is what lets CoveredStrategyValidator check its
            // options' pattern in order.
            if (t.getType() == type) {
                result.add(t);
            }
        }
        return result;
    }
}

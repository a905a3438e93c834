package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.List;

/**
 * Straddles over several delivery months (straddle strip, calendar or diagonal straddle): option
 * legs of one commodity in at least two months, each month holding exactly one call and one put
 * of the same strike; the covered form adds one or more future legs.
 */
public class StraddleStripValidatorImpl extends StrategyLegValidator {

    private final boolean withUnderlying;

    public StraddleStripValidatorImpl() {
        this(false);
    }

    /**
     * @param withUnderlying true for straddles against underlying futures
     */
    public StraddleStripValidatorImpl(boolean withUnderlying) {
        // The minimum of 4 is a call and a put in each of two months, and the covered form adds a
        // future for 5. The maximum of 16 includes futures.
        super(withUnderlying ? 5 : 4, 16);
        this.withUnderlying = withUnderlying;
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        return isOption(tradable) || (withUnderlying && isFuture(tradable));
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        List<Tradable> options = legsOfType(tradables, Tradable.Type.OPTION);
        int futures = legsOfType(tradables, Tradable.Type.FUTURE).size();
        // Only the options are checked for commodity. The futures' commodity and months are never
        // compared.
        if (options.size() + futures != tradables.size()
                || (withUnderlying ? futures < 1 : futures > 0)
                || !sameCommodity(options)) {
            return false;
        }
        // one call and one put of the same strike per month
        List<Tradable> calls = new ArrayList<Tradable>();
        List<Tradable> puts = new ArrayList<Tradable>();
        for (Tradable t : options) {
            // This also requires an Option instance, which sameStrike relies on when it casts.
            if (!isOption(t)) {
                return false;
            }
            (isOption(t, CALL) ? calls : puts).add(t);
        }
        // Equal counts with calls in different months, and at least two calls, means at least two
        // months.
        if (calls.size() != puts.size() || calls.size() < 2 || !distinctMonths(calls)) {
            return false;
        }
        for (Tradable call : calls) {
            int matches = 0;
            for (Tradable put : puts) {
                // Each call needs exactly one put of its month and strike. Zero or two matches
                // both fail.
                if (sameMonth(call, put) && sameStrike(call, put)) {
                    matches++;
                }
            }
            if (matches != 1) {
                return false;
            }
        }
        // Puts, like calls, must each fall in a different month.
        return distinctMonths(puts);
    }
}

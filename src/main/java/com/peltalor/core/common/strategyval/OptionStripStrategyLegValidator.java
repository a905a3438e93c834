package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * An option strip: 2 to 16 calls (or puts) of one commodity with the same strike in consecutive
 * delivery months; the covered form adds one or more future legs.
 */
public class OptionStripStrategyLegValidator extends StrategyLegValidator {

    private final int callPut;
    private final boolean withUnderlying;

    /**
     * @param callPut 0 for a strip of calls, 1 for a strip of puts
     */
    public OptionStripStrategyLegValidator(int callPut) {
        this(callPut, false);
    }

    /**
     * @param callPut 0 for a strip of calls, 1 for a strip of puts
     * @param withUnderlying true for a strip against underlying futures
     */
    public OptionStripStrategyLegValidator(int callPut, boolean withUnderlying) {
        // The covered form needs at least 3 legs: two options and one future. The maximum of 16
        // counts the futures too.
        super(withUnderlying ? 3 : 2, 16);
        this.callPut = callPut;
        this.withUnderlying = withUnderlying;
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        // A future may lead only in the covered form.
        return isOption(tradable, callPut) || (withUnderlying && isFuture(tradable));
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        List<Tradable> options = legsOfType(tradables, Tradable.Type.OPTION);
        int futures = legsOfType(tradables, Tradable.Type.FUTURE).size();
        // At least two options and no legs of other types are allowed. The covered form needs one
        // or more futures; the plain form allows none.
        if (options.size() < 2 || options.size() + futures != tradables.size()
                || (withUnderlying ? futures < 1 : futures > 0)) {
            return false;
        }
        for (Tradable t : options) {
            // Every option must be on the strip's side and share the first option's strike.
            // Strikes are compared as exact strings.
            if (!isOption(t, callPut) || !sameStrike(options.get(0), t)) {
                return false;
            }
        }
        // Only the option legs are checked here; the futures' commodity and months are not.
        // "Consecutive" means equally spaced, e.g. months 3, 6, 9.
        return sameCommodity(options) && consecutiveMonths(options);
    }
}

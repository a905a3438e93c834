package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * A futures strip: 2 to 16 futures of one commodity in consecutive delivery months of its cycle
 * (every month, or every quarter for a quarterly contract).
 */
public class StripValidator extends StrategyLegValidator {

    public StripValidator() {
        super(2, 16);
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        return isFuture(tradable);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        // Every gap must equal the first one, so any two distinct months form a valid 2-leg strip.
        return legsOfType(tradables, Tradable.Type.FUTURE).size() == tradables.size()
                && sameCommodity(tradables) && consecutiveMonths(tradables);
    }
}

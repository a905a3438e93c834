package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * A futures spread of a fixed number of legs (2 for a calendar, 3 for a butterfly, 4 for a
 * condor or pack): futures of one commodity, each in a different delivery month.
 */
public class FuturesStrategyLegValidator extends StrategyLegValidator {

    public FuturesStrategyLegValidator(int legCount) {
        // The leg count must be exactly legCount.
        super(legCount, legCount);
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        return isFuture(tradable);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        // Legs of other types are rejected. Months must differ but need not be adjacent, so
        // condors and packs of any months pass.
        return legsOfType(tradables, Tradable.Type.FUTURE).size() == tradables.size()
                && sameCommodity(tradables) && distinctMonths(tradables);
    }
}

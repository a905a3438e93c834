package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * A crush spread: three futures of three different commodities (the raw product against its two
 * products). Option legs are never accepted.
 */
public class ImpliedCrushSpreadValidator extends StrategyLegValidator {

    public ImpliedCrushSpreadValidator() {
        // Exactly three legs are required.
        super(3, 3);
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        return isFuture(tradable);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        // Commodities must be pairwise different and non-null. Delivery months are not compared at
        // all.
        return legsOfType(tradables, Tradable.Type.FUTURE).size() == tradables.size()
                && distinctCommodities(tradables);
    }
}

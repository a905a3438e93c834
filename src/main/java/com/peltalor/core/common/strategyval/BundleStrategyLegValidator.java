package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * A bundle: 2 to 16 futures of one commodity, each in a different delivery month.
 */
public class BundleStrategyLegValidator extends StrategyLegValidator {

    public BundleStrategyLegValidator() {
        // Legs are allowed from 2 to 16, inclusive; acceptLegs rejects any other count before
        // these checks run.
        super(2, 16);
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        return isFuture(tradable);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        // Months only need to differ. Unlike StripValidator, they need not be consecutive.
        return legsOfType(tradables, Tradable.Type.FUTURE).size() == tradables.size()
                && sameCommodity(tradables) && distinctMonths(tradables);
    }
}

/*
 * Accepts exactly two legs, both futures, whose commodities differ; acceptLegs checks the count
 * and nulls before these hooks run.
 */
package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * An inter-commodity spread: two futures of different commodities.
 */
public class InterCommodityValidator extends StrategyLegValidator {

    public InterCommodityValidator() {
        super(2, 2);
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        return isFuture(tradable);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        // Counting futures against all legs rejects any option leg, and distinctCommodities also
        // fails when either commodity is null.
        return legsOfType(tradables, Tradable.Type.FUTURE).size() == tradables.size()
                && distinctCommodities(tradables);
    }
}

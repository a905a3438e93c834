package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * An options strategy covered by underlying futures: the option legs, taken in order, must suit
 * the options validator, and there must be exactly the given number of future legs.
 */
public class CoveredStrategyValidator extends StrategyLegValidator {

    private final StrategyLegValidator optionsValidator;
    private final int futureLegs;

    /**
     * Options covered by one future.
     */
    public CoveredStrategyValidator(StrategyLegValidator optionsValidator) {
        this(optionsValidator, 1);
    }

    /**
     * @param futureLegs the number of future legs, e.g. 2 when each month of a calendar is
     *            covered by its own future
     */
    public CoveredStrategyValidator(StrategyLegValidator optionsValidator, int futureLegs) {
        // The bounds are the options validator's bounds plus the futures. For example, options of
        // 2..2 with 1 future give 3..3.
        super(optionsValidator.minLegs + futureLegs, optionsValidator.maxLegs + futureLegs);
        this.optionsValidator = optionsValidator;
        this.futureLegs = futureLegs;
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        // A future may come first, since the future legs can sit anywhere in the list.
        return isOption(tradable) || isFuture(tradable);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        List<Tradable> futures = legsOfType(tradables, Tradable.Type.FUTURE);
        List<Tradable> options = legsOfType(tradables, Tradable.Type.OPTION);
        // Options keep their relative order, so the options validator's leg pattern applies to the
        // option legs alone. Legs of any other type fail the size sum. acceptLegs checks the
        // options' count again.
        return futures.size() == futureLegs
                && futures.size() + options.size() == tradables.size()
                && optionsValidator.acceptLegs(options);
    }
}

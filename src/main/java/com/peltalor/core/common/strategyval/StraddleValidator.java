package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.List;

/**
 * A straddle: a call and a put of one commodity with the same delivery month and strike, in
 * either order; the covered form adds one future leg.
 */
public class StraddleValidator extends StrategyLegValidator {

    private final boolean withUnderlying;

    /**
     * @param withUnderlying true for a straddle against its underlying future
     */
    public StraddleValidator(boolean withUnderlying) {
        // Exactly 2 legs are required, or 3 in the covered form.
        super(withUnderlying ? 3 : 2, withUnderlying ? 3 : 2);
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
        // Exactly two options are required, plus the one future only in the covered form. The
        // future may sit in any position.
        if (options.size() != 2 || futures != (withUnderlying ? 1 : 0)) {
            return false;
        }
        Tradable a = options.get(0);
        Tradable b = options.get(1);
        // The isOption checks guard the Option cast in sameStrike. The inequality requires one
        // call and one put, in either order.
        return isOption(a) && isOption(b)
                && isOption(a, CALL) != isOption(b, CALL)
                && sameCommodity(options) && sameMonth(a, b) && sameStrike(a, b);
    }
}

package com.peltalor.api;

import java.util.Arrays;

/**
 * What makes up a strategy: its type and its legs with their ratios. Two specifications are equal
 * when type, legs and ratios are, so a specification can be looked up to find the id of the
 * strategy it describes.
 */
public final class StrategySpec {

    private final int strategyType;
    private final Tradable[] legs;
    private final int[] ratios;

    /**
     * @param strategyType the strategy type
     * @param legs the leg tradables, in leg order
     * @param ratios the leg ratios, in leg order; negative for sell legs
     */
    public StrategySpec(int strategyType, Tradable[] legs, int[] ratios) {
        this.strategyType = strategyType;
        // Copied, so later changes to the caller's arrays cannot change the equality or hash of a
        // stored key.
        this.legs = legs.clone();
        this.ratios = ratios.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StrategySpec)) {
            return false;
        }
        StrategySpec other = (StrategySpec) obj;
        // Legs are compared by equals, position by position, so the same legs in another order
        // make a different specification.
        return strategyType == other.strategyType && Arrays.equals(legs, other.legs)
                && Arrays.equals(ratios, other.ratios);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * strategyType + Arrays.hashCode(legs)) + Arrays.hashCode(ratios);
    }
}

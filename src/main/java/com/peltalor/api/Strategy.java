package com.peltalor.api;

/**
 * A tradable made of legs traded together, e.g. a calendar spread or a butterfly.
 */
public interface Strategy extends Tradable {

    /**
     * The groups of strategy types.
     */
    enum StrategyCategory {
        /** Strategies of futures only. */
        FUTURES,
        /** Strategies of options only. */
        OPTIONS,
        /** Options against their underlying future, whose future legs carry a delta. */
        VOLATILITY,
        /** Strategies across commodities. */
        INTER_COMMODITY,
        /** Volatility strategies whose delta is locked. */
        LOCKED
    }

    /**
     * @return the strategy type, e.g. 8 for a futures calendar spread
     */
    int getStrategyType();

    /**
     * The legs can be walked with getLeg, counting from 0 up to this number less one.
     */
    int getNumberOfLegs();

    /**
     * @return the number of legs, as the strategy's sub-objects
     */
    int getSubObjectCount();

    /**
     * @param legNumber the leg, counted from 0
     */
    StrategyLeg getLeg(int legNumber);

    /**
     * True if the strategy is in the group, e.g. VOLATILITY for options against their future.
     */
    boolean hasCategory(StrategyCategory category);
}

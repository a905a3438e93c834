package com.peltalor.strategy;

/**
 * The kind of strategy a template builds, when it matters: a future leg of a {@link #VOLATILITY}
 * strategy is sent with a delta and price rather than a leg ratio.
 */
public enum StrategyCategory {
    /**
     * This is the only category. A null category makes a template invalid.
     */
    VOLATILITY
}

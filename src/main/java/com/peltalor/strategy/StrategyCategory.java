package com.peltalor.strategy;

/**
 * The kind of strategy a template builds. A future leg of a {@link #VOLATILITY} strategy is sent
 * with a delta and price rather than a leg ratio.
 */
public enum StrategyCategory {
    FUTURES, OPTIONS, VOLATILITY, INTER_COMMODITY
}

package com.peltalor.strategy;

/**
 * The side of one leg in a strategy template.
 */
public enum BuySellSide {
    /**
     * There are only two sides, so a switch on this type need cover just these.
     */
    BUY, SELL
}

package com.peltalor.api;

/**
 * One leg of a strategy: a tradable, its side and its volume for one lot of the strategy.
 */
public interface StrategyLeg {

    /**
     * @return the tradable of the leg, or null when it is not known yet
     */
    Tradable getTradable();

    /**
     * The side this leg is traded on for one lot of the strategy.
     */
    BuySell getBuySell();

    /**
     * @return the lots of the leg traded for one lot of the strategy
     */
    int getVolumeRatio();

    /**
     * @return the delta, in percent, of a future leg of a volatility strategy
     */
    int getDelta();
}

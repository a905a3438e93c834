package com.peltalor.api;

import com.peltalor.strategy.StrategyTemplate;

/**
 * Knows the leg ratios of each strategy type and asks the host to create new strategies.
 * A ratio is the volume of a leg for one lot of the strategy; a negative ratio marks a sell leg.
 */
public interface StrategyCreator {

    /**
     * @return the leg ratios of the strategy type; the longest allowed for a variable length type
     * @throws StrategyException if the strategy type is not known
     */
    int[] getRatios(int strategyType) throws StrategyException;

    /**
     * @return true if strategies of the type can have a varying number of legs
     */
    boolean isVariableLength(int strategyType);

    /**
     * @return the leg ratios of the shortest strategy of a variable length type
     */
    int[] getMinRatios(int strategyType) throws StrategyException;

    /**
     * @return the leg ratios of the longest strategy of a variable length type
     */
    int[] getMaxRatios(int strategyType) throws StrategyException;

    /**
     * Asks the host to create a strategy of a type from its legs, with the type's ratios.
     *
     * @param execution how the strategy is executed on the exchange
     */
    void createStrategy(int strategyType, int execution, Tradable[] legs) throws StrategyException;

    /**
     * Asks the host to create a strategy with the given deltas, ratios and leg prices; null
     * arrays take the type's defaults.
     */
    void createStrategy(int strategyType, int execution, Tradable[] legs, int[] deltas, int[] ratios,
                        String[] prices) throws StrategyException;

    /**
     * Asks the host to create the strategy a template describes.
     */
    void createStrategy(StrategyTemplate template) throws StrategyException;

    /**
     * @return the exchange's code for the strategy's type, or null
     */
    String getStrategyCode(Strategy strategy);
}

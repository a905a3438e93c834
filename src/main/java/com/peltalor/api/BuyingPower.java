package com.peltalor.api;

/**
 * The buying power of a trader account, worked out from its loss limit, its profit and loss and
 * the open position exposure (OPE) of its positions. The figures passed in are not kept: nothing
 * reads them.
 */
public class BuyingPower {

    /**
     * @param value            the buying power as an amount
     * @param opePercent       the open position exposure as a percentage of what the loss limit
     *                         leaves
     * @param remainingPercent the percentage of the buying power left
     * @param usedPercent      the percentage of the buying power used
     */
    public BuyingPower(double value, double opePercent, double remainingPercent, double usedPercent) {
    }
}

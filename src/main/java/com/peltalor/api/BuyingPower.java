package com.peltalor.api;

/**
 * The buying power of a trader account, worked out from its loss limit, its profit and loss and
 * the open position exposure (OPE) of its positions.
 */
public class BuyingPower {

    private final double value;
    private final double opePercent;
    private final double remainingPercent;
    private final double usedPercent;

    /**
     * @param value            the buying power as an amount
     * @param opePercent       the open position exposure as a percentage of what the loss limit
     *                         leaves
     * @param remainingPercent the percentage of the buying power left
     * @param usedPercent      the percentage of the buying power used
     */
    public BuyingPower(double value, double opePercent, double remainingPercent, double usedPercent) {
        this.value = value;
        this.opePercent = opePercent;
        this.remainingPercent = remainingPercent;
        this.usedPercent = usedPercent;
    }

    public double getValue() {
        return value;
    }

    public double getOpePercent() {
        return opePercent;
    }

    public double getRemainingPercent() {
        return remainingPercent;
    }

    public double getUsedPercent() {
        return usedPercent;
    }
}

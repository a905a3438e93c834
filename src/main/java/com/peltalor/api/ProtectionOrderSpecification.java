package com.peltalor.api;

import java.util.Date;

/**
 * The specification of an order placed with protection: up to three profit targets and a stop,
 * all given in ticks from the fill price.
 */
public class ProtectionOrderSpecification extends OrderSpecification {

    /**
     * The kind of protecting stop.
     */
    public enum StopType {
        /** A stop at a fixed distance from the fill price. */
        STOP,
        /** A stop that follows the market, moving every {@link #getFrequency()} ticks. */
        TRAILING_STOP
    }

    /**
     * Each target is {ticks, lots}, e.g. {10, 2} takes profit on 2 lots 10 ticks from the fill.
     * The length is not checked.
     */
    private final int[] profitTarget1;
    /**
     * The arrays are stored as passed and returned as they are, so later changes by the caller
     * show through.
     */
    private final int[] profitTarget2;
    private final int[] profitTarget3;
    private final int lossLimitSteps;
    /**
     * A null stop type is accepted.
     */
    private final StopType stopType;
    /**
     * The frequency is stored for a plain stop too, though it only applies to a trailing stop.
     */
    private final int frequency;

    /**
     * Each profit target is {ticks from the fill price, lots}, or null for none. The other
     * arguments are those of {@link OrderSpecification}.
     *
     * @param lossLimitSteps the ticks from the fill price to the stop
     * @param stopType the kind of stop
     * @param frequency for a trailing stop, the ticks the market moves before the stop follows
     */
    public ProtectionOrderSpecification(BuySell buySell, Tradable tradable,
                                        TraderAccount traderAccount, OrderType orderType,
                                        Price price, Price price2, int lots, boolean inactive,
                                        int openClose, Date gtd, String reference,
                                        int[] profitTarget1, int[] profitTarget2,
                                        int[] profitTarget3, int lossLimitSteps,
                                        StopType stopType, int frequency) {
        // The order arguments go to OrderSpecification unchanged.
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
        this.profitTarget1 = profitTarget1;
        this.profitTarget2 = profitTarget2;
        this.profitTarget3 = profitTarget3;
        this.lossLimitSteps = lossLimitSteps;
        this.stopType = stopType;
        this.frequency = frequency;
    }

    /**
     * @return {ticks from the fill price, lots} of the first profit target, or null
     */
    public int[] getProfitTarget1() {
        return profitTarget1;
    }

    public int[] getProfitTarget2() {
        return profitTarget2;
    }

    public int[] getProfitTarget3() {
        return profitTarget3;
    }

    public int getLossLimitSteps() {
        return lossLimitSteps;
    }

    public StopType getStopType() {
        return stopType;
    }

    public int getFrequency() {
        return frequency;
    }
}

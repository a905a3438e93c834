package com.peltalor.api.common;

/**
 * The server's answer to a strategy creation request: whether the strategy was created, the
 * strategy's exchange, commodity and contract date, and the reason when it failed. They are not
 * kept: nothing reads them.
 *
 * @see AbstractSession#notifyStrategyCreation(StrategyStasMessage)
 */
public class StrategyStasMessage {

    /**
     * @param success true if the strategy was created
     * @param reason the reason of a failure; empty when created
     */
    public StrategyStasMessage(boolean success, String exchange, String commodity, String contractDate,
            String reason) {
    }
}

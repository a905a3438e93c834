package com.peltalor.api.common;

/**
 * The server's answer to a strategy creation request: whether the strategy was created, the
 * strategy's exchange, commodity and contract date, and the reason when it failed.
 *
 * @see AbstractSession#notifyStrategyCreation(StrategyStasMessage)
 */
public class StrategyStasMessage {

    private final boolean success;
    private final String exchange;
    private final String commodity;
    private final String contractDate;
    private final String reason;

    /**
     * @param success true if the strategy was created
     * @param reason the reason of a failure; empty when created
     */
    public StrategyStasMessage(boolean success, String exchange, String commodity, String contractDate,
            String reason) {
        this.success = success;
        this.exchange = exchange;
        this.commodity = commodity;
        this.contractDate = contractDate;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getExchange() {
        return exchange;
    }

    public String getCommodity() {
        return commodity;
    }

    public String getContractDate() {
        return contractDate;
    }

    public String getReason() {
        return reason;
    }
}

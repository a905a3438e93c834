package com.peltalor.strategy;

/**
 * The contract type of a template leg, with the externals contract type code sent for it.
 */
public enum LegType {
    /**
     * Codes are case-sensitive: weekly and prompt types use two letters, e.g. "Cw" beside "C".
     */
    FUTURE("F"),
    CALL("C"),
    PUT("P"),
    CALL_WEEKLY("Cw"),
    PUT_WEEKLY("Pw"),
    DAILY_PROMPT("Fd"),
    ROLLING_PROMPT("Fr"),
    STRATEGY("M"),
    SETTLEMENT_MARKET("Ft"),
    MINUTE_MARKET("Fm");

    private final String code;

    private LegType(String code) {
        this.code = code;
    }

    /**
     * @return the externals contract type code of this leg type, e.g. "C" for a call
     */
    public String getCode() {
        return code;
    }
}

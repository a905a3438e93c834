package com.peltalor.api;

/**
 * Helpers for FIX algo order types (see {@link OrderType#isFixAlgo(int)}).
 */
public final class FixAlgoUtil {

    private FixAlgoUtil() {
    }

    /**
     * FIX algo parameters are optional: a parameter left empty must be left out of the algo
     * string rather than sent as "tag=".
     *
     * @param value an algo value of a FIX algo order
     * @return true if the value has something to send
     */
    public static boolean shouldAlgoValueSend(AlgoValue value) {
        // trim() makes blank text count as empty, so "   " is left out too. A null value is never
        // sent.
        return value != null && value.getValueString().trim().length() > 0;
    }
}

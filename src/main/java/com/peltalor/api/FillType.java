package com.peltalor.api;

/**
 * The kind of a fill.
 */
public enum FillType {
    /** A fill of an order placed through this system. */
    NORMAL,
    /** A fill entered from outside, e.g. by the exchange or back office. */
    EXTERNAL,
    /** A fill carried over from an earlier session; positions hold it as an adjustment. */
    RETAINED
}

/*
 * Lists the four sides an order can take.
 */
package com.peltalor.stas;

public enum OrderSide {
    BUY, SELL, TWO_SIDED, CROSS
}

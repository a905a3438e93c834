package com.peltalor.api;

/**
 * Places the protecting orders (profit targets and stops) of filled orders. An order manager
 * without one gives null for its protector.
 */
public interface OrderProtector {
}

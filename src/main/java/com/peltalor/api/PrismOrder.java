package com.peltalor.api;

/**
 * An order on a Prism strategy; its sub-orders are the orders placed on the strategy's legs.
 */
public interface PrismOrder extends Order {
}

package com.peltalor.api;

/**
 * Runs the orders of a synthetic order type on the client: the order manager hands it the
 * placing, amending, cancelling and stopping of orders of the types it is registered for.
 */
public interface SyntheticOrderManager {

    /**
     * Places an order of a type this manager is registered for, and returns the order it runs.
     */
    Order placeOrder(OrderSpecification orderSpecification) throws OrderException;

    void amend(Order order, OrderAmendment amendment) throws OrderException;

    void cancel(Order order) throws OrderException;

    /**
     * Stops a running synthetic order, leaving what it has placed so far.
     */
    void stop(Order order) throws OrderException;
}

package com.peltalor.api;

/**
 * A parent order that handles the amendment, cancellation and sending to market of its child
 * orders itself.
 */
public interface OrderDelegate {

    /**
     * A delegate that refuses throws OrderException with a message for the user.
     */
    void amend(Order order, OrderAmendment amendment) throws OrderException;

    void cancel(Order order) throws OrderException;

    void gotoMarket(Order order) throws OrderException;
}

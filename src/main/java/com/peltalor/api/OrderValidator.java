package com.peltalor.api;

/**
 * Checks the orders of a session before they are sent and follows their updates and fills.
 */
public interface OrderValidator {

    /**
     * @return null to let the new order through, or the reason it is refused
     */
    String validateNewOrderRequest(OrderSpecification spec);

    /**
     * @param info the order's current state
     * @return null to let the amendment through, or the reason it is refused
     */
    String validateAmendRequest(Order order, OrderInfo info, OrderAmendment amendment);

    /**
     * Called for every update of an order from the host.
     */
    void orderUpdate(Order order, OrderInfo info);

    /**
     * Called for every fill received.
     */
    void fillReceived(Fill fill);
}

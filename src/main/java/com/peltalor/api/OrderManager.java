package com.peltalor.api;

import javax.swing.ListModel;

/**
 * Places, amends and cancels the orders of a session and keeps its lists of orders.
 */
public interface OrderManager {

    /**
     * A step in the progress of an order, reported to the order monitors. The type is 0 placed,
     * 1 amended, 2 cancelled, 3 rejected, 4 amendment rejected, 5 cancellation rejected or 6
     * filled.
     */
    interface OrderProgressNotification {

        Order getOrder();

        /**
         * The type code, one of 0 to 6 as listed above; only 6 reports a fill.
         */
        int getType();
    }

    /**
     * @return all top-level orders: the working ones, then the completed ones
     */
    ListModel getOrders();

    /**
     * The first part of getOrders(), which lists these before the completed ones.
     */
    ListModel getWorkingOrders();

    /**
     * The second part of getOrders(), after all the working orders.
     */
    ListModel getCompletedOrders();

    /**
     * @param patsId the order id
     * @return the order with that id, or null
     */
    Order getOrder(String patsId);

    /**
     * The order validator, when one is set, checks the specification before the order is sent.
     */
    Order placeOrder(OrderSpecification orderSpecification) throws OrderException;

    /**
     * Amendments are also checked by the validator, when one is set, before they are sent.
     */
    void amend(Order order, OrderAmendment amendment) throws OrderException;

    void cancel(Order order) throws OrderException;

    /**
     * @param type where to hold the order, or null to let the manager choose
     * @return the order that is now inactive
     */
    Order deactivateOrder(Order order, InactiveType type) throws OrderException;

    /**
     * Sends an inactive order to the market.
     *
     * @return the order that is now active
     */
    Order activateOrder(Order order) throws OrderException;

    /**
     * Has every new order and amendment checked by the validator before it is sent.
     */
    void setOrderValidator(OrderValidator orderValidator);

    /**
     * Tells the manager that the prices of a tradable have changed.
     */
    void updatePrices(Tradable tradable);
}

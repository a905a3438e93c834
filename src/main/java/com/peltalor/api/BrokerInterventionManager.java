package com.peltalor.api;

import java.util.List;

import javax.swing.ListModel;

/**
 * Lets a broker split a broker intervention order (order type id 202) into sub-orders sent to
 * market.
 */
public interface BrokerInterventionManager {

    /**
     * @return the broker intervention orders that have no sub-orders yet
     */
    ListModel getPendingIntervetionOrders();

    /**
     * @return true if the order is a broker intervention order that is not completed
     */
    boolean brokerCanIntervene(Order order);

    /**
     * @return true if the order is a broker intervention order waiting for its first sub-orders
     */
    boolean isPendingBrokerIntervention(Order order);

    /**
     * Places sub-orders under a broker intervention order.
     *
     * @param order the broker intervention order
     * @param specifications the sub-orders
     * @throws OrderException if a sub-order does not fit the order, or the order takes no
     *             sub-orders
     */
    void placePart(Order order, List<OrderSpecification> specifications) throws OrderException;

    /**
     * Checks a sub-order's price against the broker intervention order: a buy sub-order may not
     * be priced above the order, nor a sell sub-order below it.
     *
     * @param order the broker intervention order
     * @param spec the sub-order or its amendment
     * @param orderType the sub-order's order type
     * @throws OrderException if the price does not fit
     */
    void checkSpecification(Order order, OrderAmendment spec, OrderType orderType) throws OrderException;

    /**
     * Sends an inactive sub-order to market.
     */
    void activateOrder(Order order) throws OrderException;
}

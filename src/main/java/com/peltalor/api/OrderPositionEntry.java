package com.peltalor.api;

import javax.swing.ListModel;

/**
 * The working orders of a trader position at one price.
 */
public interface OrderPositionEntry {

    /**
     * @return the orders at this price
     */
    ListModel getOrders();
}

package com.peltalor.api;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.swing.ListModel;

/**
 * An order, or a group of orders (batch, OCO, broker intervention) shown as one order. Its current
 * state is its {@link OrderInfo}; every state it has been in is kept in its order history.
 * <p>
 * Orders fire property changes ("state", "lots", "filledLots", "patsID", "traderAccount",
 * "prices", "orderInfo", "subObjects", "ExpiryStatus") as they change.
 */
public interface Order {

    /**
     * @return the current state of the order
     */
    OrderInfo getOrderInfo();

    OrderType getOrderType();

    Tradable getTradable();

    BuySell getBuySell();

    /**
     * @return the order this one was placed under, or null for a top-level order
     */
    Order getParentOrder();

    /**
     * @return the child orders, or null when there are none
     */
    List<Order> getSubObjects();

    /**
     * Gives the count without going through the child list, which may be null.
     */
    int getSubObjectCount();

    /**
     * @return true if the order groups other orders
     */
    boolean isCompound();

    boolean isDrillable();

    /**
     * @return the {@link OrderInfo} records of the order, newest first
     */
    ListModel getOrderHistory();

    /**
     * @return the fills of the order
     */
    ListModel getFills();

    /**
     * @return the fills of the order as the trader sees them, strategy fills included
     */
    ListModel getLogicalFills();

    /**
     * @return the date and time the order was first placed
     */
    Date getTimeEntered();

    boolean isChecked();

    /**
     * @return true if the order is managed by its parent order
     */
    boolean isManaged();

    boolean isHidden();

    /**
     * @return true if the order counts towards the working orders of its trader position
     */
    boolean shouldBeAddedToPosition();

    /**
     * @return true if the order may be sent to market as a market order
     */
    boolean isGotoMarketAllowed();

    ExpiryStatus getExpiryStatus();

    /**
     * Hears every property named in the interface comment.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * The name must match exactly, for example "filledLots". Note that "ExpiryStatus" starts with
     * a capital letter.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Pairs with the add method of the same form.
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Use the same property name the listener was added with.
     */
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}

package com.peltalor.api;

import java.util.Date;

/**
 * The specification of an order placed under a parent order, e.g. a sub-order of a broker
 * intervention order.
 */
public class ChildOrderSpecification extends OrderSpecification {

    private final Order parentOrder;
    /**
     * Defaults to false: the trader manages the child unless setManaged(true) is called.
     */
    private boolean managed;
    /**
     * -1 has every bit set, so all fields can be amended until a mask is set.
     */
    private int amendableFields = -1;

    /**
     * An active child order; the other arguments are those of {@link OrderSpecification}.
     *
     * @param parentOrder the order to place the new order under
     */
    public ChildOrderSpecification(Order parentOrder, BuySell buySell, Tradable tradable,
                                   TraderAccount traderAccount, OrderType orderType, Price price,
                                   Price price2, int lots, int openClose, Date gtd,
                                   String reference) {
        // Child orders are always placed active, because inactive is fixed to false here.
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, false, openClose,
              gtd, reference);
        this.parentOrder = parentOrder;
    }

    public Order getParentOrder() {
        return parentOrder;
    }

    /**
     * @return true if the child is managed by its parent rather than by the trader
     */
    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    /**
     * @return the bit mask of the fields of the child that may be amended: -1 (the default) for
     *         all, 0 for none
     */
    public int getAmendableFields() {
        return amendableFields;
    }

    public void setAmendableFields(int amendableFields) {
        this.amendableFields = amendableFields;
    }
}

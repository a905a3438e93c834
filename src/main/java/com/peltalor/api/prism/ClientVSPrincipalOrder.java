package com.peltalor.api.prism;

import com.peltalor.api.Order;
import com.peltalor.api.OrderException;

/**
 * The parent order that a client side prism order places on its principal legs; the leg orders
 * in the market are its children.
 */
public interface ClientVSPrincipalOrder extends Order {

    /**
     * @return the prism order this principal order works for, or null if it has none
     */
    ClientPrismOrder getPrismOrder();

    /**
     * Cancels this principal order, and with it its prism order, because one of its leg orders
     * has been cancelled.
     *
     * @param leg the leg order that was cancelled
     * @throws OrderException if the cancel cannot be sent
     */
    void cancel(Order leg) throws OrderException;
}

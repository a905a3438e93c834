package com.peltalor.api.prism;

import com.peltalor.api.Order;

/**
 * An order on a prism strategy that is worked on the client side.
 */
public interface ClientPrismOrder extends Order {

    /**
     * @return true if the prism order has been cancelled by the client itself (for example when
     *         its strategy stops), rather than by a user
     */
    boolean isAutoCancelled();
}

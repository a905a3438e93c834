package com.peltalor.api;

/**
 * A delivery month of a commodity. Delivery months sort in date order.
 */
public interface DeliveryMonth extends Comparable<DeliveryMonth> {

    /**
     * @return the month, 0 for January
     */
    int getDeliveryMonth();

    /**
     * Paired with the zero-based month, so December is 11, not 12.
     */
    int getDeliveryYear();

    /**
     * @return the future delivered in this month, or null
     */
    Future getFuture();

    String getShortDisplayName();
}

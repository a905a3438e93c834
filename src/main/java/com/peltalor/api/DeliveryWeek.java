package com.peltalor.api;

/**
 * A delivery month that is narrowed to one week of the month.
 */
public interface DeliveryWeek extends DeliveryMonth {

    /**
     * The week within the month. Sorting still follows DeliveryMonth's date order.
     */
    int getDeliveryWeek();
}

package com.peltalor.api;

/**
 * A tradable that is delivered in a given month.
 */
public interface Contract extends Tradable {

    /**
     * A DeliveryWeek narrows this month to one week.
     */
    DeliveryMonth getDeliveryMonth();
}

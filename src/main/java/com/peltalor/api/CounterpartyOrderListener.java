package com.peltalor.api;

import java.util.EventListener;

/**
 * Told when the counterparty order depth of a tradable changes.
 */
public interface CounterpartyOrderListener extends EventListener {

    /**
     * Passes no arguments, so the listener must read the new depth itself.
     */
    void statusChange();
}

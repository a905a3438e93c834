package com.peltalor.api.exchange;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;

/**
 * Owns one synthetic exchange of a session (one per synthetic exchange feature) and the tradables
 * on it. Managers are made by their feature's {@link Builder} once the session has logged in, and
 * handed back to it to be stored when the session shuts down.
 */
public interface SyntheticExchangeManager {

    /**
     * @return the exchange this manager provides
     */
    Exchange getExchange();

    /**
     * Looks up one of this manager's tradables.
     *
     * @param code the tradable code
     * @return the tradable, or null if this manager has none with that code
     */
    Tradable getTradableFromCode(String code);

    /**
     * Hooks this manager into the session's order manager, so orders on its tradables are
     * handled by it.
     */
    void addToOrderManager(OrderManager orderManager);

    /**
     * Creates and stores the manager of one synthetic exchange feature.
     */
    interface Builder {

        /**
         * @param session the logged in session
         * @return the new manager, or null if it cannot be made (the feature is then disabled)
         */
        SyntheticExchangeManager create(Session session);

        /**
         * Saves the manager's state, so a later {@link #create(Session)} can bring it back.
         */
        void store(SyntheticExchangeManager manager);
    }
}

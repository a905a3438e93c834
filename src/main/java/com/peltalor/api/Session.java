package com.peltalor.api;

import javax.swing.ListModel;

/**
 * A logged in session with a trading server: its reference data, orders and state. The session
 * state is 1 opened, 2 connecting, 3 connected (logged in and downloaded) or 4 closed.
 */
public interface Session {

    /**
     * Returns 1 to 4; only 3 means logged in with reference data downloaded.
     */
    int getSessionState();

    /**
     * Listeners get state changes, errors marked by type 1, and forced logouts.
     */
    void addSessionListener(SessionListener listener);

    void removeSessionListener(SessionListener listener);

    String getUserID();

    /**
     * @return a description of the session's API, such as its version
     */
    String getSessionDescription();

    boolean isFeatureSupported(int feature);

    RefDataManager getRefDataManager();

    OrderManager getOrderManager();

    /**
     * @param tag the name of the monitor
     * @return the fills the monitor of that name has collected
     */
    ListModel getFillsMonitor(String tag);

    /**
     * Sets the price feed the session's tradables get their prices from.
     */
    void setPriceFeed(PriceFeed priceFeed);
}

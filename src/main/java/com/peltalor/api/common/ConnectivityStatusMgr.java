package com.peltalor.api.common;

/**
 * Reports the connectivity status of each exchange's devices to listeners registered per
 * exchange.
 */
public interface ConnectivityStatusMgr {

    /**
     * Registers the listener for the named exchange. The listener is told at once the current
     * status of every device of that exchange already known.
     */
    void addConnectivityListener(String exchange, ConnectivityStatusListener listener);

    /**
     * Removes the listener from the exchange it names in {@link ConnectivityStatusListener#getExchangeName()}.
     */
    void removeConnectivityListener(ConnectivityStatusListener listener);

    /**
     * Told about the status of the devices of one exchange.
     */
    interface ConnectivityStatusListener {

        /**
         * @return the name of the exchange the listener follows
         */
        String getExchangeName();

        /**
         * A device of the exchange reported a new status.
         */
        void newConnectivityStatus(String deviceName, int status);
    }
}

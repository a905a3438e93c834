package com.peltalor.stas;

/**
 * A connection to the STAS server.
 */
public interface StasConnection extends Runnable {

    /**
     * Returns whether the object was written.
     */
    boolean write(StasObject stasObject);
    
    ConnectionState getConnectionState();

    /**
     * Register a listener which will be notified whenever the state of the connection changes, for example if it connects or disconnects.
     * @param listener the listener to be notified of state changes to this connection.
     */
    void addConnectionListener(StasConnectionStateListener listener);

    /**
     * Remove a listener so it is no longer notified whenever the state of this connection changes.
     * @param listener the listener to be removed.
     */
    void removeConnectionListener(StasConnectionStateListener listener);

    /**
     * Close the internal connection
     */
    void close();

}

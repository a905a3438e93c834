/*
 * Callback for STAS connection state changes and received message counts.
 */
package com.peltalor.stas;

public interface StasConnectionStateListener {

    void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

    void messagesReceived(int messageCount);

}

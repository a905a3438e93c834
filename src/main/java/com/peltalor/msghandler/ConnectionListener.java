/*
 * Receives connection state changes as one of three integer codes.
 */
package com.peltalor.msghandler;

public interface ConnectionListener
{

    int STATE_CONNECTED = 0;
    int STATE_CLOSED = 1;
    int STATE_CONNECTING = 2;

    void connectionStateChanged(int connectState);
}

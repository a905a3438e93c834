/*
 * Extends the connection contract with login, heartbeat, timeout and sequence-reset operations for
 * a socket-based link, and supplies default timing values.
 */
package com.peltalor.stas;

import java.io.IOException;

public interface StasSocketConnection extends StasConnection 
{
    public void setUserName(String user);
    public boolean login() throws IOException;
    /**
     * Heartbeat and timeout are plain ints in milliseconds, while the reconnection interval is
     * read as a long.
     */
    public int getHeartbeatInterval();
    public long getReconnectionInterval();
    public int getTimeout();
    public void setHeartbeatInterval(int milliseconds);
    public void setTimeout(int milliseconds);
    public void sendHeartbeat() throws IOException;
    public void resetOrderSequence();
    public void resetReferenceSequence();
    public void resetLoggedInState();
    
    /**
     * 15000 ms is 15 seconds, in the same millisecond unit the setTimeout parameter uses.
     */
    public static final int DEFAULT_TIMEOUT = 15000;
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 5000;
    public static final int DEFAULT_RECONNECTION_INTERVAL = 1000;
}

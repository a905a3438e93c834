/*
 * Contract for a connection that reads and writes whole StasMessage objects and reports whether it
 * is still connected.
 */
package com.peltalor.stas;

import java.io.IOException;

public interface MessageChannel {
    
    StasMessage read() throws IOException;
    
    void write(StasMessage message) throws IOException;
    
    boolean isConnected();
    
    void close() throws IOException;
    
}

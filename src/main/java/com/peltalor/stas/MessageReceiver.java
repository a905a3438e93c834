/*
 * Receives raw messages; MessageQueue finds it by the id from getMessageId.
 */
package com.peltalor.stas;

public interface MessageReceiver {
    
    void newMessage(StasMessage message, StasConnection connection);
    
    String getMessageId();
    
}

/*
 * Receiver that builds a typed StasObject from a message; MessageQueue calls getStasObject and
 * then newObject, and listeners register per handler.
 */
package com.peltalor.stas;

public interface MessageHandler<DEST extends StasObject> extends MessageReceiver {
    
    String getDestinationId(StasMessage message);
    
    void newObject(DEST object, StasConnection connection);
    
    StasObject getStasObject(StasMessage message);
    
    void addListener(StasObjectListener<DEST> listener);
    
    void removeListener(StasObjectListener<DEST> listener);
    
}

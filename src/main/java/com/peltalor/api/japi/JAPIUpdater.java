package com.peltalor.api.japi;

import com.peltalor.stas.StasConnection;

/**
 * Defines a mechanisim that receives updates from the stas connection and updates the 
 * session's object models accordingly.
 */
public interface JAPIUpdater
{
    /**
     * Starts this to receive updates from the connection and map them to the session's object
     * model. This should automatically be invoked at session initialisation and is invoked once
     * per updater. 
     */
    public void start();
    
    /**
     * Stops this receiving updates from the connection. This may be invoked at any time.
     */
    public void stop();
    
    /**
     * Returns the connection for which this operates.
     * @return The connection for which this operates.
     */
    public StasConnection getConnection();
}

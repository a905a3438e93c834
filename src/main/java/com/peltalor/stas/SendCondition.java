/*
 * Decides whether an object should be sent over a given server socket connection.
 */
package com.peltalor.stas;

public interface SendCondition
{
    public boolean shouldSend(StasObject obj, StasServerSocketConnection conn);
}

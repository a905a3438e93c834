/*
 * Turns incoming messages into objects of a subclass-chosen type and hands each one to the
 * registered listeners. newMessage builds the object through getStasObject and, if that succeeds,
 * passes it on through newObject to every listener. The listener list is shared state guarded by
 * the handler's own lock, and it is replaced rather than edited whenever a listener is added or
 * removed.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

abstract class AbstractMessageHandler<DEST extends StasObject> implements MessageHandler<DEST> {
  protected List<StasObjectListener<DEST>> listeners = new ArrayList<StasObjectListener<DEST>>();
  private static Logger logger = Logger.getLogger(AbstractMessageHandler.class);

  protected abstract Class<DEST> getDestinationClass();

  /**
   * {@inheritDoc}
   */
  public DEST getStasObject(StasMessage m) {
    try {
      // The destination class needs a public no-argument constructor. The new object is then
      // filled from the message, with this handler passed along.
      DEST md = getDestinationClass().newInstance();
      md.setValues(m, this);
      return md;
    } catch (InstantiationException e) {
      logger.error("Can not find class for message ", e);
    } catch (IllegalAccessException e) {
      logger.error("Can not find class for message ", e);
    }

    // Reached only when creation failed; newMessage then drops the message without notifying
    // anyone.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void newObject(DEST object, StasConnection connection) {
    fireNewStasObject(object,connection);
  }

  /**
   * {@inheritDoc}
   */
  public void newMessage(StasMessage message, StasConnection connection) {
    DEST stasObject = getStasObject(message);
    if(stasObject != null){
      newObject(stasObject,connection);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addListener(StasObjectListener<DEST> listener) {
    synchronized(this){
      // The loop in fireNewStasObject keeps iterating the old list, so a listener that adds or
      // removes listeners from its own callback cannot break that loop.
      List<StasObjectListener<DEST>> newListeners = new ArrayList<StasObjectListener<DEST>>();
      newListeners.addAll(listeners);
      newListeners.add(listener);
      listeners = newListeners;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeListener(StasObjectListener<DEST> listener) {
    synchronized(this){
      List<StasObjectListener<DEST>> newListeners = new ArrayList<StasObjectListener<DEST>>();
      newListeners.addAll(listeners);
      newListeners.remove(listener);
      listeners = newListeners;
    }
  }
  
  /**
   * Fires a new Stas Object to all listeners
   * @param stasObject the object
   * @param connection the connection it came from
   */
  private void fireNewStasObject(DEST stasObject,StasConnection connection) {
    // The lock is held while every callback runs, so one slow listener stalls other deliveries and
    // listener changes on this handler.
    synchronized(this){
      for (StasObjectListener<DEST> l : listeners) {
        l.newObject(stasObject,connection);
      }
    }
  }
}

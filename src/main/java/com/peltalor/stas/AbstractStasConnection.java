package com.peltalor.stas;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base for connection threads that tracks the state and tells listeners of each change.
 */
public abstract class AbstractStasConnection extends Thread implements StasConnection {
  /**
   * The copy-on-write set lets listeners be added or removed while notifications are running, and
   * ignores duplicates.
   */
  protected Set<StasConnectionStateListener> listeners = new CopyOnWriteArraySet<StasConnectionStateListener>();
  protected ConnectionState state;
  
  protected AbstractStasConnection(String name){
    super(name);
  }
  
  /**
   * {@inheritDoc}
   */
  public ConnectionState getConnectionState() {
    return state;
  }
  
  /**
   * This is called to set the connection state
   * @param state the state
   */
  protected void setConnectionState(ConnectionState state){
    // Setting the same state again sends no notification; the first change passes null as the old
    // state.
    if(this.state != state) {
      ConnectionState oldState = this.state;
      this.state = state;
      notifyConnectionListeners(oldState,state);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void addConnectionListener(StasConnectionStateListener listener) {
    listeners.add(listener);
  }

  /**
   * {@inheritDoc}
   */
  public void removeConnectionListener(StasConnectionStateListener listener) {
    listeners.remove(listener);
  }
  
  /**
   * Notify the connection listeners of a state change
   * @param oldState the old state
   * @param newState the new state
   */
  protected void notifyConnectionListeners(ConnectionState oldState, ConnectionState newState){
    // Listeners run on the thread that changed the state, and an exception from one stops the rest
    // being told.
    for(StasConnectionStateListener listener: listeners){
      listener.stasConnectionStateChanged(oldState, newState);
    }
  }
  
  /**
   * Sets wheter we try and automatically reconnect
   */
  public abstract void setAutomaticReconnectingEnabled(boolean enabled);
  
  /**
   * @return whether we try and automaically reconnect
   * @see setAutomaticReconnectingEnabled
   */
  public abstract boolean getAutomaticReconnectingEnabled();
}

package com.peltalor.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * A {@link PropertyChangeSupport} that can be extended as well as used as a delegate. A subclass
 * created with the no-argument constructor is itself the source of the events it fires; a
 * delegate created with a source bean fires events from that bean. Events fired off the Swing
 * event thread reach the listeners they had when fired on that thread, unless the support is
 * synchronous, when they reach them on the caller's thread. Listeners can also be dropped all at
 * once when the owner is disposed.
 */
public class PropertyChangeSupportEx extends PropertyChangeSupport {

    /**
     * Every event is built with this field, because the no-argument constructor gives super a
     * fresh Object.
     */
    private final Object source;

    /**
     * Volatile, so a change made on one thread is seen by threads that fire events.
     */
    private volatile boolean synchronous = false;

    /**
     * Creates support whose events come from this object (for subclasses).
     */
    public PropertyChangeSupportEx() {
        // PropertyChangeSupport needs a non-null bean before this exists; events use source.
        super(new Object());
        this.source = this;
    }

    /**
     * Creates support whose events come from the given bean.
     */
    public PropertyChangeSupportEx(Object sourceBean) {
        super(sourceBean);
        this.source = sourceBean;
    }

    /**
     * Fires the change to the listeners of all properties and of propertyName, unless both values
     * are non-null and equal.
     */
    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Two nulls still fire: null to null is sent, while "a" to "a" is not.
        if (oldValue == null || newValue == null || !oldValue.equals(newValue)) {
            firePropertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
        }
    }

    @Override
    public void firePropertyChange(final PropertyChangeEvent event) {
        // On the event thread, or when synchronous, listeners are called at once on the caller's
        // thread.
        if (synchronous || SwingUtilities.isEventDispatchThread()) {
            super.firePropertyChange(event);
        } else {
            // the event goes to the listeners there are now, not to those there are when it arrives
            final PropertyChangeSupport listeners = new PropertyChangeSupport(source);
            // Named listeners come back as proxies. Adding the proxies keeps their property names.
            for (PropertyChangeListener listener : getPropertyChangeListeners()) {
                listeners.addPropertyChangeListener(listener);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listeners.firePropertyChange(event);
                }
            });
        }
    }

    /**
     * @param synchronous true to notify listeners on the thread that fires the event
     */
    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    @Override
    public void firePropertyChange(String propertyName, int oldValue, int newValue) {
        // Boxed only when the values differ, so equal ints never fire.
        if (oldValue != newValue) {
            firePropertyChange(propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
        }
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            firePropertyChange(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    /**
     * Removes every listener, both those for all properties and those for named properties.
     */
    public void removeAllPropertyChangeListeners() {
        // Removing a proxy removes its named listener, so this clears both kinds.
        for (PropertyChangeListener listener : getPropertyChangeListeners()) {
            removePropertyChangeListener(listener);
        }
    }
}

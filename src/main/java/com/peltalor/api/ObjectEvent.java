package com.peltalor.api;

import java.util.EventObject;

/**
 * An object a server session received for one of its users, such as an order update or a fill,
 * with the key that says whom it is for.
 */
public class ObjectEvent extends EventObject {

    /**
     * Transient, like the event source, so only the key survives serialization.
     */
    private final transient Object object;
    private final ObjectKey key;

    /**
     * @param object  the object received
     * @param key     the user and kind of the object
     * @param session the session that received it
     */
    public ObjectEvent(Object object, ObjectKey key, Session session) {
        // The session becomes the event source, so getSource() returns it.
        super(session);
        this.object = object;
        this.key = key;
    }

    public Object getObject() {
        return object;
    }

    public ObjectKey getKey() {
        return key;
    }
}

package com.peltalor.api;

import java.util.EventObject;

/**
 * An object a server session received for one of its users, such as an order update or a fill.
 * Only the session (the source) is kept: nothing reads the object or its key.
 */
public class ObjectEvent extends EventObject {

    /**
     * @param object  the object received
     * @param key     the user and kind of the object
     * @param session the session that received it
     */
    public ObjectEvent(Object object, ObjectKey key, Session session) {
        super(session);
    }
}

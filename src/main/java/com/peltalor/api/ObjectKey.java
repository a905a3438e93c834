package com.peltalor.api;

/**
 * Identifies the listeners an {@link ObjectEvent} goes to: the user it is for and the kind of
 * object. Nothing reads a key yet, so neither is kept.
 */
public class ObjectKey {

    public ObjectKey(String user, ObjectType type) {
    }
}

package com.peltalor.api;

/**
 * Identifies the listeners an {@link ObjectEvent} goes to: the user it is for and the kind of
 * object.
 */
public class ObjectKey {

    /**
     * There is no equals or hashCode, so two keys with the same user and type are different keys
     * in a map.
     */
    private final String user;
    private final ObjectType type;

    public ObjectKey(String user, ObjectType type) {
        this.user = user;
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public ObjectType getType() {
        return type;
    }
}

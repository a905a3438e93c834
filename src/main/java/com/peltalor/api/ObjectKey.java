package com.peltalor.api;

/**
 * Identifies the listeners an {@link ObjectEvent} goes to: the user it is for and the kind of
 * object. Keys with the same user and type are equal.
 */
public class ObjectKey {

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

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ObjectKey)) {
            return false;
        }
        ObjectKey other = (ObjectKey) obj;
        return type == other.type && (user == null ? other.user == null : user.equals(other.user));
    }

    @Override
    public int hashCode() {
        return 31 * (user == null ? 0 : user.hashCode()) + (type == null ? 0 : type.hashCode());
    }
}

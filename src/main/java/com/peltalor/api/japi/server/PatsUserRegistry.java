package com.peltalor.api.japi.server;

import com.peltalor.stas.PatsUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of users keyed by name. Every access is synchronized on the single
 * instance.
 */
public final class PatsUserRegistry {

    private static PatsUserRegistry INSTANCE = new PatsUserRegistry();
    private final Map<String, PatsUser> users = new HashMap<String, PatsUser>();

    /** Singleton; use getInstance() */
    private PatsUserRegistry() {}

    /** @return the singleton instance of this class */
    public static PatsUserRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Adds user to registry
     */
    public synchronized void addPatsUser(PatsUser user) {
        // A user whose name is already present replaces the earlier entry.
        users.put(user.getName(), user);
    }

    /**
     * Deletes user from registry
     */
    public synchronized void deletePatsUser(String name) {
        // Removing a name that is not present changes nothing.
        users.remove(name);
    }

    /**
     * Returns user object for the user name passed or null if no such user
     * exists
     */
    public synchronized PatsUser getUser(String name) {
        return users.get(name);
    }
}

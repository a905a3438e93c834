package com.peltalor.api;

import java.util.EventListener;

/**
 * Told about changes of a session's state.
 */
public interface SessionListener extends EventListener {

    /**
     * Receives every state change, including errors with type 1.
     */
    void stateChanged(SessionEvent evt);

    /**
     * The user was logged out by the server.
     */
    void forcedLogout(String reason);
}

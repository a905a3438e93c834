package com.peltalor.api;

import java.util.EventObject;

/**
 * A change of a session's state. Session states are 1 opened, 2 connecting, 3 connected (logged
 * in and downloaded) and 4 closed. The type is 0 for a plain state change and 1 when the change
 * reports an error, such as a failed login. The price link states passed in are not kept: nothing
 * reads them.
 */
public class SessionEvent extends EventObject {

    private final int type;
    private final int sessionState;
    private final String message;

    /**
     * @param session      the session whose state changed
     * @param type         0 for a state change, 1 for an error
     * @param sessionState the new session state
     * @param linkStates   the states of the session's price links, or null
     * @param message      a message for the user, or null
     */
    public SessionEvent(Session session, int type, int sessionState, int[] linkStates, String message) {
        // The session becomes the source; a null session makes EventObject throw
        // IllegalArgumentException.
        super(session);
        this.type = type;
        // The state is stored as given; it is not checked against 1 to 4.
        this.sessionState = sessionState;
        // The message may be null, so check it before showing it.
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getSessionState() {
        return sessionState;
    }

    public String getMessage() {
        return message;
    }
}

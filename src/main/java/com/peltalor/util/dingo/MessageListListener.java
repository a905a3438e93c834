package com.peltalor.util.dingo;

/**
 * Told of each message added to a {@link MessageList}.
 */
public interface MessageListListener {

    /**
     * Called on the adding thread, after the message is already in the list.
     */
    void messageAdded(String message);
}

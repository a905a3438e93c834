package com.peltalor.util.dingo;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages collected from a replayed log, in the order they were added. Each added message is
 * passed to the registered listeners. Iterating gives a snapshot, so messages may be added while
 * another thread iterates.
 */
public class MessageList implements Iterable<String> {

    private final List<String> messages = new CopyOnWriteArrayList<String>();
    private final List<MessageListListener> listeners = new CopyOnWriteArrayList<MessageListListener>();

    /**
     * Appends the message and notifies the listeners.
     */
    public void add(String message) {
        // The message is stored before listeners are told. An exception from a listener stops the
        // remaining listeners and reaches the caller, but the message stays in the list.
        messages.add(message);
        for (MessageListListener l : listeners) {
            l.messageAdded(message);
        }
    }

    public void addMessageListListener(MessageListListener listener) {
        listeners.add(listener);
    }

    @Override
    public Iterator<String> iterator() {
        return messages.iterator();
    }
}

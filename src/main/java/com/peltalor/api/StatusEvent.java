package com.peltalor.api;

import java.util.EventObject;

/**
 * A market status change of a tradable (the source). The status passed in is not kept: nothing
 * reads it.
 */
public class StatusEvent extends EventObject {

    /**
     * The tradable becomes the event source, as getSource() returns it.
     */
    public StatusEvent(Tradable tradable, int status) {
        super(tradable);
    }
}

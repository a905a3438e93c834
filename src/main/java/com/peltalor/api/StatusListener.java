package com.peltalor.api;

import java.util.EventListener;

/**
 * Told about market status changes of a tradable.
 */
public interface StatusListener extends EventListener {

    /**
     * Called with an event whose source is the tradable whose status changed.
     */
    void statusChange(StatusEvent evt);
}

package com.peltalor.api;

import java.util.EventObject;

/**
 * A market status change of a tradable.
 */
public class StatusEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int status;

    public StatusEvent(Tradable tradable, int status) {
        super(tradable);
        this.status = status;
    }

    public Tradable getTradable() {
        return (Tradable) getSource();
    }

    public int getStatus() {
        return status;
    }
}

package com.peltalor.api;

import java.util.EventListener;

/**
 * Told when a trader position changes: its fills, adjustments or working orders.
 */
public interface TraderPositionListener extends EventListener {

    /**
     * Called with the position that changed; changes to its totals go to TotalPositionListener.
     */
    void positionChanged(TraderPosition position);
}

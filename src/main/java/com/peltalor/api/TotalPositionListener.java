package com.peltalor.api;

import java.util.EventListener;

/**
 * Told when the totals of a trader position change: its profit and loss, margin or buying power.
 */
public interface TotalPositionListener extends EventListener {

    /**
     * Called with the position whose totals changed.
     */
    void totalPositionChanged(TraderPosition position);
}

package com.peltalor.api.pdd;

import com.peltalor.api.common.MarketStatus;

import org.apache.log4j.Logger;

/**
 * Raises an alarm, in the log, when a market's status changes.
 */
public class MarketStatusAlarmListener {

    private static final Logger logger = Logger.getLogger(MarketStatusAlarmListener.class);

    /**
     * Stateless and shared; the same instance serves every caller.
     */
    private static final MarketStatusAlarmListener INSTANCE = new MarketStatusAlarmListener();

    public static MarketStatusAlarmListener getInstance() {
        return INSTANCE;
    }

    /**
     * Logs a warning when the new status code differs from the old one.
     */
    public void alertMarketStatus(int oldStatus, int newStatus) {
        // Equal codes log nothing, so repeated reports of one status raise no alarm.
        if (oldStatus != newStatus) {
            logger.warn("Market status changed from " + MarketStatus.toString(oldStatus) + " to "
                    + MarketStatus.toString(newStatus));
        }
    }
}

package com.peltalor.api.common;

import com.peltalor.api.PriceFeed;
import com.peltalor.api.Priceable;

/**
 * Subscribes a priceable to, or unsubscribes it from, a price feed in the background.
 */
public class SubscriptionBackgroundTask implements BackgroundTask {

    private final PriceFeed feed;
    private final Priceable priceable;
    private final boolean subscribe;

    /**
     * @param feed the feed to call; with no feed the task does nothing
     * @param priceable the tradable or strategy whose prices are wanted
     * @param subscribe true to subscribe, false to unsubscribe
     */
    public SubscriptionBackgroundTask(PriceFeed feed, Priceable priceable, boolean subscribe) {
        this.feed = feed;
        this.priceable = priceable;
        this.subscribe = subscribe;
    }

    public void runInBackground() {
        // A task made without a feed does nothing when run, whether it was to subscribe or to
        // unsubscribe.
        if (feed == null) {
            return;
        }
        // The direction is fixed at construction; one task never does both.
        if (subscribe) {
            feed.subscribe(priceable);
        } else {
            feed.unsubscribe(priceable);
        }
    }
}

/*
 * Carries one subscribe or unsubscribe request for a commodity's market on a price feed, and
 * performs it whenever the background task runner calls runInBackground.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.common.BackgroundTask;

class MarketSubscriptionBackgroundTask implements BackgroundTask {
    private PriceFeed feed; 
    private Commodity commodity;
    /**
     * True subscribes the commodity; false unsubscribes it.
     */
    private boolean subscribe;
    
    MarketSubscriptionBackgroundTask(PriceFeed feed, Commodity commodity, boolean subscribe) {
        this.feed = feed;
        this.commodity = commodity;
        this.subscribe = subscribe;
    }
    
    public void runInBackground() {
        if (subscribe) {
            feed.subscribeMarket(commodity);
        } else { 
            feed.unsubscribeMarket(commodity);
        }
    }
}

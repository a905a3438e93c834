/*
 * Holds one price feed and one exchange, and when runInBackground is called either subscribes the
 * feed to that exchange or unsubscribes it, as chosen by the flag given to the constructor.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Exchange;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.common.BackgroundTask;

/**
 * Encapsulates a background task for subscribing or unsubscribing to an exchange.
 *
 */
public class ExchangeSubscriptionBackgroundTask implements BackgroundTask
{
    private final PriceFeed feed;
    private final Exchange exchange;
    private final boolean subscribe;

//-------------------------------------------------------------------------------------

    ExchangeSubscriptionBackgroundTask(PriceFeed feed, Exchange exchange, boolean subscribe)
    {
        this.feed = feed;
        this.exchange = exchange;
        this.subscribe = subscribe;
    }

//-------------------------------------------------------------------------------------

    public void runInBackground()
    {
        // True subscribes and false unsubscribes; because all three fields are final, the same
        // task always repeats the same action on the same feed and exchange.
        if (subscribe)
        {
            feed.subscribeExchange(exchange);
        }
        else
        {
            feed.unsubscribeExchange(exchange);
        }
    }

//-------------------------------------------------------------------------------------
}

/*
 * Keeps one MatchingMarket per tradable and forwards order adds, amends, cancels and price updates
 * to it. A market is created lazily by the first order for its tradable. Orders for
 * ClientPrismStrategy tradables are ignored and never reach a market.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.BuySell;
import com.peltalor.api.OrderException;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.demo.DemoOrder;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.prism.ClientPrismStrategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MatchingEngine {

    Map<Tradable, MatchingMarket> markets = new ConcurrentHashMap<>();


    public void addOrder(DemoOrder order) {
        MatchingMarket market = markets.get(order.getTradable());
        
        // Checked after the lookup but before any market is created, so these tradables never get
        // an entry in the map.
        if (order.getTradable() instanceof ClientPrismStrategy) {
            return;
        }
        
        if (market == null) {
            // Two threads may bring the first order for a tradable at once; only one market is made.
            synchronized (markets) {
                market = markets.get(order.getTradable());
                if (market == null) {
                    // The cast requires the order's tradable to be a JTradable.
                    market = new MatchingMarket((JTradable) order.getTradable());
                    markets.put(order.getTradable(), market);
                }
            }
        }

        market.addOrder(order);
    }


    public void amendOrder(DemoOrder order) throws OrderException {
        MatchingMarket market = markets.get(order.getTradable());
        // Amend and cancel need a market to exist already; an order whose tradable has never had
        // an order added fails with OrderException.
        if (market == null) {
            throw new OrderException("Unknown order: " + order);
        }
        market.amendOrder(order);
    }


    public void cancelOrder(DemoOrder order) throws OrderException {
        MatchingMarket market = markets.get(order.getTradable());
        if (market == null) {
            throw new OrderException("Unknown order: " + order);
        }
        market.cancelOrder(order);
    }


    public void updateMarketPrice(Tradable tradable, Price price, int volumeChange, BuySell side) {
        MatchingMarket market = markets.get(tradable);
        // With no market yet, a positive volume change seeds one by adding a market price order
        // through addOrder, which creates the market; zero or negative changes are dropped.
        if (market == null) {
            if (volumeChange > 0) {
                addOrder(DemoOrder.createMarketPriceOrder(tradable, price, volumeChange, side));
            }
        } else {
            market.updateMarketPrice(price, volumeChange, side);
        }
    }


    public void updatePrices(Tradable tradable) {
        MatchingMarket market = markets.get(tradable);
        if (market != null) {
            // Only tradables that already have a market are refreshed; the rest are skipped
            // without error.
            market.updateDomPrices();
        }
    }
}

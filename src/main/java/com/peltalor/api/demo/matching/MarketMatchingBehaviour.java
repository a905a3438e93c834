/*
 * Matches a market order against the opposite side at any price, walking every level in map order
 * until the order is filled. Nothing ever rests: handleOrder always returns null. An order still
 * short of volume after the walk is killed, and it keeps the fills it already got.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.BuySell;
import com.peltalor.api.Price;
import com.peltalor.api.demo.DemoOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class MarketMatchingBehaviour implements OrderTypeMatchingBehaviour {

    @Override
    public MarketPriceLevel handleOrder(DemoOrder order, MatchingMarket market) {

        if (order.getBuySell() == BuySell.BUY) {
            SortedMap<Price, MarketPriceLevel> offers = market.getOffers();
            match(order, market, offers);
        } else if (order.getBuySell() == BuySell.SELL) {
            SortedMap<Price, MarketPriceLevel> bids = market.getBids();
            match(order, market, bids);
        }

        return null;
    }


    private static void match(DemoOrder order, MatchingMarket market, SortedMap<Price, MarketPriceLevel> marketSide) {
        boolean fullyMatched = false;
        List<Price> toRemove = new ArrayList<>();

        // There is no price check, so the order sweeps into deeper levels as each one is used up.
        for (Map.Entry<Price, MarketPriceLevel> entry : marketSide.entrySet()) {

            MarketPriceLevel priceLevel = entry.getValue();
            int required = order.getRequiredLots();

            int matchedLots = entry.getValue().match(order);
            if (matchedLots > 0) {
                market.updatePricesAfterTrade(priceLevel.getPrice(), matchedLots);
            }
            if (priceLevel.isEmpty()) {
                toRemove.add(entry.getKey());
            }
            if (matchedLots == required) {
                fullyMatched = true;
                break;
            }
        }
        if (!fullyMatched) {
            // The kill runs before emptied levels are removed from the map. On an empty side the
            // loop never runs and the order is killed outright.
            order.kill("Not enough volume in market");
        }
        for (Price next : toRemove) {
            marketSide.remove(next);
        }
    }
}

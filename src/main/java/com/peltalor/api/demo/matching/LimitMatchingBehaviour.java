/*
 * Matches a limit order against the opposite side of a MatchingMarket and rests any remainder at
 * its own price. A buy is matched against offers and a sell against bids, walking price levels in
 * map order and stopping at the first level beyond the order's limit. An order that is not fully
 * matched joins an existing level or a new FIFO level on its own side, and that level is returned;
 * a fully matched order returns null.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.BuySell;
import com.peltalor.api.Price;
import com.peltalor.api.demo.DemoOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class LimitMatchingBehaviour implements OrderTypeMatchingBehaviour {

    private BidMarketComparator bidsComparator = new BidMarketComparator();
    private OfferMarketComparator offersComparator = new OfferMarketComparator();


    @Override
    public MarketPriceLevel handleOrder(DemoOrder order, MatchingMarket market) {
        MarketPriceLevel priceLevel = null;
        Price price = order.getOrderInfo().getPrice();

        SortedMap<Price, MarketPriceLevel> bids = market.getBids();
        SortedMap<Price, MarketPriceLevel> offers = market.getOffers();

        if (order.getBuySell() == BuySell.BUY) {
            boolean matched = match(order, market, offers, offersComparator);
            if (!matched) {
                // addOrder counts the order's current getRequiredLots, taken after any partial
                // fills from the match above.
                priceLevel = bids.get(price);
                if (priceLevel == null) {
                    priceLevel = MatchingBehaviour.createPriceLevel(order);
                    bids.put(price, priceLevel);
                }

                priceLevel.addOrder(order);
            }
        } else if (order.getBuySell() == BuySell.SELL) {

            boolean matched = match(order, market, bids, bidsComparator);
            if (!matched) {
                priceLevel = offers.get(price);
                if (priceLevel == null) {
                    priceLevel = MatchingBehaviour.createPriceLevel(order);
                    offers.put(price, priceLevel);
                }
                priceLevel.addOrder(order);
            }
        }

        return priceLevel;
    }


    private static boolean match(DemoOrder order, MatchingMarket market, SortedMap<Price, MarketPriceLevel> marketSide,
            Comparator<Price> comparator) {

        Price orderPrice = order.getOrderInfo().getPrice();
        boolean fullyMatched = false;
        List<Price> toRemove = new ArrayList<>();


        for (Map.Entry<Price, MarketPriceLevel> next : marketSide.entrySet()) {

            Price price = next.getKey();
            MarketPriceLevel priceLevel = next.getValue();

            // The comparator ranks the level price against the order's limit. For a sell,
            // BidMarketComparator returns orderPrice.compareTo(levelPrice), so a sell at 100 stops
            // on reaching a bid of 99.
            if (comparator.compare(price, orderPrice) > 0) {
                break;
            }

            // Captured before matching, so that matchedLots equalling it below means this level
            // absorbed all that was still needed.
            int required = order.getRequiredLots();

            int matchedLots = priceLevel.match(order);

            if (matchedLots > 0) {
                // Each level that produced a fill reports its price and lot count to the market.
                market.updatePricesAfterTrade(price, matchedLots);
            }
            if (priceLevel.isEmpty()) {
                toRemove.add(price);
            }
            if (matchedLots == required) {
                fullyMatched = true;
                break;
            }
        }

        // Emptied levels are removed only after the loop, so the map is not changed while its
        // entrySet is being iterated.
        for (Price next : toRemove) {
            marketSide.remove(next);
        }

        return fullyMatched;
    }
}

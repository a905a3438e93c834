/*
 * Matches an order in a market; MatchingMarket records any non-null returned level against it.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.demo.DemoOrder;

public interface OrderTypeMatchingBehaviour {
  public MarketPriceLevel handleOrder(DemoOrder order, MatchingMarket mm);
}

/*
 * Static registry that picks how an order is matched from its order type id, plus the factory for
 * new price levels.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.demo.DemoOrder;

import java.util.HashMap;
import java.util.Map;

public class MatchingBehaviour {

    private static OrderTypeMatchingBehaviour market = new MarketMatchingBehaviour();
    private static OrderTypeMatchingBehaviour limit = new LimitMatchingBehaviour();

    /**
     * Ids 2 and 207 share one LimitMatchingBehaviour instance. Any other id maps to nothing, so
     * getMatchingBehaviour returns null and isSupportedOrderType returns false.
     */
    private static Map<Integer, OrderTypeMatchingBehaviour> map = new HashMap<>();

    // keyed by order type id
    static {
        map.put(1, market);
        map.put(2, limit);
        map.put(207, limit);
    }


    public static MarketPriceLevel createPriceLevel(DemoOrder order) {
        // Every level created here is FIFO, at the order's own limit price.
        return new FifoMarketPriceLevel(order.getOrderInfo().getPrice());
    }


    public static OrderTypeMatchingBehaviour getMatchingBehaviour(DemoOrder order) {
        return map.get(order.getOrderType().getOrderTypeId());
    }


    public static boolean isSupportedOrderType(int typeId) {
        return map.get(typeId) != null;
    }
}

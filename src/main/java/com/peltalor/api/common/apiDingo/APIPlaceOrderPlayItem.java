package com.peltalor.api.common.apiDingo;

import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Tradable;

/**
 * A logged order placement: the order id it was given, the contract, account, side, order type
 * (by id), prices, lots, good till date, reference and user.
 */
public class APIPlaceOrderPlayItem extends APIDingoPlayItem {

    static final String KIND = "PlaceOrder";

    /**
     * @param spec the specification the order was placed with
     * @param player the player of the session
     * @param orderId the id the order was given
     */
    public APIPlaceOrderPlayItem(OrderSpecification spec, APIDingoPlayer player, String orderId) {
        // The kind goes in first, and the map keeps insertion order, so the puts below fix the
        // field order of the logged message.
        super(KIND);
        Tradable tradable = spec.getTradable();
        put(ORDER, orderId);
        putTradable(tradable);
        put(ACCOUNT, spec.getTraderAccount() == null ? null : spec.getTraderAccount().getName());
        put(SIDE, spec.getBuySell());
        put(ORDER_TYPE, spec.getOrderType() == null ? null : spec.getOrderType().getOrderTypeId());
        putPrice(PRICE, tradable, spec.getPrice());
        putPrice(PRICE2, tradable, spec.getPrice2());
        put(LOTS, spec.getLots());
        putDate(GTD, spec.getGtd());
        put(REFERENCE, spec.getReference());
        put(USER, spec.getUser());
        // Must come last: the message is built from the fields as they stand now.
        logged();
    }
}

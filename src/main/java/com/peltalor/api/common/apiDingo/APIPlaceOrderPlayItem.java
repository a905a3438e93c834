package com.peltalor.api.common.apiDingo;

import com.peltalor.api.BuySell;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.dingo.DingoLogHeader;

import java.util.Map;

/**
 * A logged order placement: the order id it was given, the contract, account, side, order type
 * (by id), prices, lots, good till date, reference and user. Replaying places the same order
 * again; later amendments and cancellations of the logged id then apply to the new order.
 */
public class APIPlaceOrderPlayItem extends APIDingoPlayItem {

    static final String KIND = "PlaceOrder";

    /**
     * @param spec the specification the order was placed with
     * @param player the player of the session
     * @param orderId the id the order was given
     */
    public APIPlaceOrderPlayItem(OrderSpecification spec, APIDingoPlayer player, String orderId) {
        super(player, KIND);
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
        logged();
    }

    APIPlaceOrderPlayItem(APIDingoPlayer player, Map<String, String> fields, DingoLogHeader header) {
        super(player, fields, header);
    }

    @Override
    protected APIDingoPlayItem create(Map<String, String> fields, DingoLogHeader header) {
        return new APIPlaceOrderPlayItem(player, fields, header);
    }

    @Override
    protected void replay() throws OrderException {
        Tradable tradable = findTradable();
        TraderAccount account = player.findTraderAccount(get(ACCOUNT));
        OrderType orderType = tradable.getExchange().getOrderType(getInt(ORDER_TYPE, -1));
        if (orderType == null) {
            throw new OrderException("Unknown order type " + get(ORDER_TYPE));
        }
        BuySell buySell;
        try {
            buySell = BuySell.valueOf(get(SIDE));
        } catch (RuntimeException e) {
            throw new OrderException("Bad side in logged call: " + get(SIDE));
        }
        OrderSpecification spec = new OrderSpecification(buySell, tradable, account, orderType,
                getPrice(PRICE, tradable), getPrice(PRICE2, tradable), getInt(LOTS, 0), false, 0,
                getDate(GTD), get(REFERENCE));
        spec.setUser(get(USER));
        Order order = player.getSession().getOrderManager().placeOrder(spec);
        player.mapOrder(get(ORDER), order);
    }
}

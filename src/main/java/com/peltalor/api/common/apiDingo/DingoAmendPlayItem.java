package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.Tradable;

/**
 * A logged order amendment: the order's id and contract, and the new account, prices, lots, good
 * till date and reference (only those the amendment changes), the user and whether delegates
 * were ignored.
 */
public class DingoAmendPlayItem extends APIDingoPlayItem {

    static final String KIND = "AmendOrder";

    /**
     * @param order the order amended
     * @param amendment the amendment
     * @param ignoreDelegates true if the amendment went to the order itself rather than to the
     *            order delegate of its parent
     * @param player the player of the session
     */
    public DingoAmendPlayItem(Order order, OrderAmendment amendment, boolean ignoreDelegates, APIDingoPlayer player) {
        super(KIND);
        Tradable tradable = order.getTradable();
        // The order is logged by its PATS id; with no order info the field is left out and
        // toString shows null for it.
        put(ORDER, order.getOrderInfo() == null ? null : order.getOrderInfo().getPATSId());
        putTradable(tradable);
        put(ACCOUNT, amendment.getTraderAccount() == null ? null : amendment.getTraderAccount().getName());
        putPrice(PRICE, tradable, amendment.getPrice());
        putPrice(PRICE2, tradable, amendment.getPrice2());
        put(LOTS, amendment.getLots());
        putDate(GTD, amendment.getGoodTillDate());
        put(REFERENCE, amendment.getReference());
        put(USER, amendment.getUser());
        // Written on every amendment, as true or false, since a boolean is never null.
        put(IGNORE_DELEGATES, ignoreDelegates);
        // Last, so every field above is in the message.
        logged();
    }
}

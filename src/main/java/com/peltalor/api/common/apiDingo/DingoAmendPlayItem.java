package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.dingo.DingoLogHeader;

import java.util.Map;

/**
 * A logged order amendment: the order's id and contract, and the new account, prices, lots, good
 * till date and reference (only those the amendment changes), the user and whether delegates
 * were ignored. Replaying amends the order again.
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
        super(player, KIND);
        Tradable tradable = order.getTradable();
        put(ORDER, order.getOrderInfo() == null ? null : order.getOrderInfo().getPATSId());
        putTradable(tradable);
        put(ACCOUNT, amendment.getTraderAccount() == null ? null : amendment.getTraderAccount().getName());
        putPrice(PRICE, tradable, amendment.getPrice());
        putPrice(PRICE2, tradable, amendment.getPrice2());
        put(LOTS, amendment.getLots());
        putDate(GTD, amendment.getGoodTillDate());
        put(REFERENCE, amendment.getReference());
        put(USER, amendment.getUser());
        put(IGNORE_DELEGATES, ignoreDelegates);
        logged();
    }

    DingoAmendPlayItem(APIDingoPlayer player, Map<String, String> fields, DingoLogHeader header) {
        super(player, fields, header);
    }

    @Override
    protected APIDingoPlayItem create(Map<String, String> fields, DingoLogHeader header) {
        return new DingoAmendPlayItem(player, fields, header);
    }

    @Override
    protected void replay() throws OrderException {
        Order order = player.findOrder(get(ORDER));
        Tradable tradable = order.getTradable();
        String accountName = get(ACCOUNT);
        TraderAccount account = accountName == null ? null : player.findTraderAccount(accountName);
        OrderAmendment amendment = new OrderAmendment(account, getPrice(PRICE, tradable),
                getPrice(PRICE2, tradable), getInt(LOTS, -1), -1, getDate(GTD), get(REFERENCE));
        amendment.setUser(get(USER));
        player.getSession().getOrderManager().amend(order, amendment, Boolean.parseBoolean(get(IGNORE_DELEGATES)));
    }
}

package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.japi.JSession;
import com.peltalor.util.dingo.DingoLogHeader;

import java.util.Map;

/**
 * A logged order cancellation: the order's id and contract, the session's user and whether
 * delegates were ignored. Replaying cancels the order again.
 */
public class DingoCancelPlayItem extends APIDingoPlayItem {

    static final String KIND = "CancelOrder";

    /**
     * @param session the session the order was cancelled in
     * @param player the player of the session
     * @param order the order cancelled
     * @param ignoreDelegates true if the cancellation went to the order itself rather than to the
     *            order delegate of its parent
     */
    public DingoCancelPlayItem(JSession session, APIDingoPlayer player, Order order, boolean ignoreDelegates) {
        super(player, KIND);
        put(ORDER, order.getOrderInfo() == null ? null : order.getOrderInfo().getPATSId());
        putTradable(order.getTradable());
        put(USER, session.getUserName());
        put(IGNORE_DELEGATES, ignoreDelegates);
        logged();
    }

    DingoCancelPlayItem(APIDingoPlayer player, Map<String, String> fields, DingoLogHeader header) {
        super(player, fields, header);
    }

    @Override
    protected APIDingoPlayItem create(Map<String, String> fields, DingoLogHeader header) {
        return new DingoCancelPlayItem(player, fields, header);
    }

    @Override
    protected void replay() throws OrderException {
        Order order = player.findOrder(get(ORDER));
        player.getSession().getOrderManager().cancel(order, Boolean.parseBoolean(get(IGNORE_DELEGATES)));
    }
}

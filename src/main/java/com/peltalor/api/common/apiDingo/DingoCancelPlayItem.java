package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Order;
import com.peltalor.api.japi.JSession;

/**
 * A logged order cancellation: the order's id and contract, the session's user and whether
 * delegates were ignored.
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
        super(KIND);
        put(ORDER, order.getOrderInfo() == null ? null : order.getOrderInfo().getPATSId());
        putTradable(order.getTradable());
        // The user comes from the session, not from the order.
        put(USER, session.getUserName());
        // Always present, as true or false.
        put(IGNORE_DELEGATES, ignoreDelegates);
        // Last: the message is built from the fields as they stand.
        logged();
    }
}

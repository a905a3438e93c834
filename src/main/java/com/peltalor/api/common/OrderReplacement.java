package com.peltalor.api.common;

import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderSpecification;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Follows an order being replaced by a market order ("go to market") until its cancel has
 * completed, and then settles the market order with the lots the old order filled meanwhile.
 * <p>
 * For an ordinary order the market order is already placed, for the lots the old order had left:
 * a top-level order's market order is placed inactive, held on this client, and is activated only
 * now, so it never trades beside the old order. Lots the old order fills before its cancel takes
 * effect are taken off the market order, which is cancelled when nothing is left. For a broker
 * intervention child the market order is only placed, through the broker intervention manager,
 * once the cancel has completed, and then only for the lots still unfilled.
 */
public class OrderReplacement implements PropertyChangeListener {

    private static final Logger logger = Logger.getLogger(OrderReplacement.class);

    private final OrderManager orderManager;
    private final BrokerInterventionManager brokerInterventionManager;
    private final Order order;
    private final Order marketOrder;
    private final OrderSpecification marketOrderSpec;
    /** Lots the old order had filled when the replacement started. */
    private final int filledLots;
    /**
     * Read and set only in the synchronized complete, so the replacement is settled once.
     */
    private boolean done;

    /**
     * Follows an order whose market order has been placed already.
     */
    public OrderReplacement(OrderManager orderManager, Order order, Order marketOrder) {
        this(orderManager, null, order, marketOrder, null);
    }

    /**
     * Follows a broker intervention child whose market order is placed once it is cancelled.
     */
    public OrderReplacement(OrderManager orderManager, BrokerInterventionManager brokerInterventionManager,
            Order order, OrderSpecification marketOrderSpec) {
        this(orderManager, brokerInterventionManager, order, null, marketOrderSpec);
    }

    private OrderReplacement(OrderManager orderManager, BrokerInterventionManager brokerInterventionManager,
            Order order, Order marketOrder, OrderSpecification marketOrderSpec) {
        this.orderManager = orderManager;
        this.brokerInterventionManager = brokerInterventionManager;
        this.order = order;
        this.marketOrder = marketOrder;
        this.marketOrderSpec = marketOrderSpec;
        // Taken before listening, so only fills after this point count against the market order.
        this.filledLots = order.getOrderInfo().getFilledLots();
        order.addPropertyChangeListener("state", this);
        // Checked after registering, so a cancel that completed before registration is not missed;
        // done stops a second run if the event also arrives.
        if (order.getOrderInfo().isCompleted()) {
            complete(order.getOrderInfo());
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        OrderInfo info = order.getOrderInfo();
        if (info != null && info.isCompleted()) {
            complete(info);
        }
    }

    private synchronized void complete(OrderInfo info) {
        if (done) {
            return;
        }
        done = true;
        order.removePropertyChangeListener("state", this);
        // E.g. 3 lots filled at the start and 5 at completion give 2 extra.
        int extraFilled = info.getFilledLots() - filledLots;
        try {
            if (marketOrderSpec != null) {
                placeMarketOrder(extraFilled);
            } else {
                settleMarketOrder(extraFilled);
            }
        } catch (OrderException e) {
            logger.error("Could not complete the replacement of order " + info.getPATSId(), e);
        }
    }

    private void placeMarketOrder(int extraFilled) throws OrderException {
        // E.g. a spec of 10 lots with 2 extra filled places 8; a negative difference counts as
        // none.
        int lots = marketOrderSpec.getLots() - Math.max(extraFilled, 0);
        // The old order filled everything, so no market order is placed.
        if (lots <= 0) {
            return;
        }
        marketOrderSpec.setLots(lots);
        // The market order goes under the old order's parent, as a part of it.
        brokerInterventionManager.placePart(order.getParentOrder(), Collections.singletonList(marketOrderSpec));
    }

    private void settleMarketOrder(int extraFilled) throws OrderException {
        OrderInfo marketInfo = marketOrder.getOrderInfo();
        // E.g. a market order of 8 lots with 3 extra filled needs 5; if it has already filled 5 or
        // more, it is cancelled instead.
        int lots = marketInfo.getLots() - extraFilled;
        if (lots <= marketInfo.getFilledLots()) {
            if (marketInfo.canCancel()) {
                orderManager.cancel(marketOrder);
            }
            return;
        }
        // Resized only when the old order filled more; if amending is not allowed, the market
        // order keeps its size.
        if (extraFilled > 0 && marketInfo.canAmend()) {
            orderManager.amend(marketOrder, new OrderAmendment(lots));
        }
        // Only an inactive market order, held on this client, is activated; one already live is
        // left as it is.
        if (marketOrder.getOrderInfo().isInactive()) {
            orderManager.activateOrder(marketOrder);
        }
    }
}

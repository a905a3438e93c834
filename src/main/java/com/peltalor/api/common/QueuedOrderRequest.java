package com.peltalor.api.common;

import com.peltalor.api.InactiveType;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.japi.JBrokerInterventionOrder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

/**
 * One amendment, cancellation or deactivation of a broker intervention order held back while the
 * order waits for the host. It watches the order's info and, at the first update that leaves the
 * order no longer waiting, hands the request to the session's order manager and removes itself
 * from the order. A request for an order that completes meanwhile is dropped.
 */
public class QueuedOrderRequest implements PropertyChangeListener {

    private static final Logger logger = Logger.getLogger(QueuedOrderRequest.class);

    private enum Request { AMENDMENT, CANCELLATION, DEACTIVATION }

    private final JBrokerInterventionOrder order;
    private final AbstractSession session;
    /**
     * Set by start before the listener is registered, so every event sees the request.
     */
    private Request request;
    private OrderAmendment amendment;

    public QueuedOrderRequest(JBrokerInterventionOrder order, AbstractSession session) {
        this.order = order;
        this.session = session;
    }

    /**
     * @throws OrderException if the order has already completed
     */
    public void queueAmendment(OrderAmendment amendment) throws OrderException {
        OrderInfo oi = order.getOrderInfo();
        // A completed order cannot take an amendment, so the request removes itself and fails at
        // once.
        if (oi != null && oi.isCompleted()) {
            finish();
            throw new OrderException("Order " + oi.getPATSId() + " has completed and cannot be amended");
        }
        this.amendment = amendment;
        start(Request.AMENDMENT);
    }

    public void queueCancellation() {
        start(Request.CANCELLATION);
    }

    public void queueDeactivation() {
        start(Request.DEACTIVATION);
    }

    private void start(Request request) {
        this.request = request;
        order.addPropertyChangeListener("orderInfo", this);
        // the host may have answered before the listener was registered
        propertyChange(null);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        OrderInfo oi = order.getOrderInfo();
        // Null or pending info means the order is still waiting, so the request keeps waiting.
        if (oi == null || oi.isPending()) {
            return;
        }
        // Removed before the request is carried out, so later updates cannot run it again.
        finish();
        if (oi.isCompleted()) {
            // A completed order takes no request, so it is only logged.
            logger.warn("Dropped queued " + request + " of completed order " + oi.getPATSId());
            return;
        }
        try {
            switch (request) {
                case AMENDMENT:
                    session.getOrderManager().amend(order, amendment);
                    break;
                case CANCELLATION:
                    session.getOrderManager().cancel(order);
                    break;
                case DEACTIVATION:
                    // A deactivation is always local to this client.
                    session.getOrderManager().deactivateOrder(order, InactiveType.LOCAL_INACTIVE);
                    break;
            }
        } catch (OrderException e) {
            logger.error("Queued " + request + " failed for order " + oi.getPATSId(), e);
        }
    }

    /**
     * Stops watching the order and takes this request off it, before the request is carried out,
     * so a request that has to wait again becomes a new one.
     */
    private void finish() {
        order.removePropertyChangeListener("orderInfo", this);
        order.removeQueuedRequest(this);
    }
}

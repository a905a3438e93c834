package com.peltalor.api.common;

import com.peltalor.api.InactiveType;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderType;
import com.peltalor.util.PropertyChangeSupportEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Base of the API's orders: the session the order lives in, its property change support (the
 * order itself is the source of its events), and the requests held back while the host has not
 * yet answered the last one.
 * <p>
 * While an order is waiting for the host (queued, sent, or with an amend or cancel in flight)
 * amendments, cancellations and deactivations are queued. They are carried out one at a time, in
 * the order they were made, each time an update leaves the order no longer waiting; they are
 * dropped when the order completes.
 */
public abstract class AbstractOrder extends PropertyChangeSupportEx implements Order {

    private static final Logger logger = Logger.getLogger(AbstractOrder.class);

    /** Marks a queued cancellation. */
    private static final Object CANCELLATION = new Object();
    /** Marks a queued deactivation. */
    private static final Object DEACTIVATION = new Object();

    protected AbstractSession session;

    /**
     * Set while the order is held inactive on purpose, for example a broker intervention child
     * placed inactive; a cancel from the host for such an order shows it as inactive again.
     */
    protected boolean orderIsDeactivated;

    private boolean externallyPlaced;

    /** Queued amendments and the cancellation and deactivation markers, oldest first. */
    private final LinkedList<Object> queuedRequests = new LinkedList<Object>();
    private QueueListener queueListener;
    /** The thread carrying out a queued request; if that request has to wait again it goes back first. */
    private Thread processingThread;

    /**
     * The session gives the order manager that carries out queued requests.
     */
    protected AbstractOrder(AbstractSession session) {
        this.session = session;
    }

    /**
     * An order may be sent to market while it is live in the market: not compound, not waiting
     * for the host, not inactive, not finished or being cancelled, and not a market order already.
     */
    public boolean isGotoMarketAllowed() {
        OrderInfo oi = getOrderInfo();
        OrderType type = getOrderType();
        // canCancel rules out finished and cancelling orders; isPending rules out orders waiting
        // for the host.
        return !isCompound() && oi != null && oi.canCancel() && !oi.isPending() && !oi.isInactive()
                && type != null && type.getOrderTypeId() != 1;
    }

    /**
     * @return true while the host has not answered the last request for this order
     */
    public boolean doesAmendmentRequireQueuing() {
        return isWaitingForHost();
    }

    /**
     * @return true while the host does not know the order yet (queued or just sent), so a cancel
     *         cannot be sent
     */
    public boolean doesCancellationRequireQueuing() {
        OrderInfo oi = getOrderInfo();
        // Any other state, or no order info yet, lets the cancel go straight out.
        return oi != null && (oi.getOrderState() == 1 || oi.getOrderState() == 2);
    }

    /**
     * Holds the amendment until the host has answered the requests before it.
     *
     * @throws OrderException if the order has already completed
     */
    public void queueAmendment(OrderAmendment amendment) throws OrderException {
        OrderInfo oi = getOrderInfo();
        // An order with no info yet can still have an amendment queued.
        if (oi != null && oi.isCompleted()) {
            throw new OrderException("Order " + oi.getPATSId() + " has completed and cannot be amended");
        }
        queue(amendment);
    }

    /**
     * Holds a cancellation until the host knows the order and has answered the requests before it.
     */
    public void queueCancellation() {
        queue(CANCELLATION);
    }

    /**
     * Holds a deactivation until the host has answered the requests before it.
     */
    public void queueDeactivation() {
        queue(DEACTIVATION);
    }

    /**
     * Marks the order as held inactive on purpose, or clears the mark.
     */
    public void setOrderInactive(boolean inactive) {
        orderIsDeactivated = inactive;
    }

    /**
     * @return true if the order is marked as held inactive on purpose
     */
    public boolean isOrderInactivate() {
        return orderIsDeactivated;
    }

    public void setExternallyPlaced(boolean externallyPlaced) {
        this.externallyPlaced = externallyPlaced;
    }

    /**
     * No order info yet counts as not waiting.
     */
    private boolean isWaitingForHost() {
        OrderInfo oi = getOrderInfo();
        return oi != null && oi.isPending();
    }

    private void queue(Object request) {
        boolean checkNow;
        synchronized (queuedRequests) {
            // A request made on the thread carrying out a queued one is one that has to wait
            // again, so it goes back at the head, ahead of newer requests.
            if (processingThread == Thread.currentThread()) {
                queuedRequests.addFirst(request);
            } else {
                queuedRequests.add(request);
            }
            // One listener per order, added with the first queued request and removed once the
            // queue is empty.
            if (queueListener == null) {
                queueListener = new QueueListener();
                addPropertyChangeListener("orderInfo", queueListener);
            }
            // While a request is being carried out there is no immediate check; the next orderInfo
            // change picks the queue up.
            checkNow = processingThread == null;
        }
        if (checkNow) {
            // the host may have answered before the listener was registered
            processQueue();
        }
    }

    /**
     * Carries out the oldest queued request once the order is no longer waiting for the host.
     * The request is taken off the queue first; if it has to wait again it is put back at the
     * head.
     */
    private void processQueue() {
        OrderInfo oi = getOrderInfo();
        Object request;
        synchronized (queuedRequests) {
            // A completed order drops everything still queued.
            if (oi != null && oi.isCompleted()) {
                if (!queuedRequests.isEmpty()) {
                    logger.warn("Dropped " + queuedRequests.size() + " queued requests of completed order "
                            + oi.getPATSId());
                }
                queuedRequests.clear();
            }
            // An empty queue unregisters the listener, so a later queue() call registers a new
            // one.
            if (queuedRequests.isEmpty()) {
                removePropertyChangeListener("orderInfo", queueListener);
                queueListener = null;
                return;
            }
            // Still waiting: the request stays queued and the next orderInfo change tries again.
            if (isWaitingForHost()) {
                return;
            }
            // Taken off under the lock, so two orderInfo changes on different threads cannot carry
            // out the same request.
            request = queuedRequests.removeFirst();
            // Recorded so that queue() can put a request made by this thread back at the head.
            processingThread = Thread.currentThread();
        }
        // The order manager is called outside the lock, so other threads can still queue requests
        // meanwhile.
        try {
            if (request == CANCELLATION) {
                session.getOrderManager().cancel(this);
            } else if (request == DEACTIVATION) {
                session.getOrderManager().deactivateOrder(this, InactiveType.LOCAL_INACTIVE);
            } else {
                session.getOrderManager().amend(this, (OrderAmendment) request);
            }
        } catch (OrderException e) {
            logger.error("Queued request failed for order " + (oi != null ? oi.getPATSId() : "?"), e);
        } finally {
            synchronized (queuedRequests) {
                // Cleared under the lock, so queue() sees either this thread or none.
                processingThread = null;
            }
        }
    }

    /**
     * Every orderInfo change retries the queue, on the thread that fires the change.
     */
    private class QueueListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            processQueue();
        }
    }
}

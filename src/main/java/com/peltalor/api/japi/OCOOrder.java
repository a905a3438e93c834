/*
 * Runs two child orders (legs) as one compound order, either as a split-volume pair that is sent
 * at once and rebalanced, or as a synthetic pair whose second leg is held back until prices
 * trigger it. The constructor derives leg 2 from order 1's opposite specification, records both
 * legs in per-leg history lists, and registers this object as listener on the legs and on leg 2's
 * tradable. Leg events flow through propertyChange, are filtered by hasPropertyChanged, and then
 * go through sendOrders to processSplitVolume or processOCOOrder. Price events go through
 * priceChange, which cancels leg 1 and later lets triggerStopOrder send leg 2. Every path writes
 * back into the shared orderInfo, amountFilled and totalLots, and ends in setCompletedStateForOCO
 * once the legs are done. history must be filled before getOrder1 or getOrder2 is called.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.PriceListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractOrder;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.util.GUID;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * special OCO spread class, not derived from JOrder
 */
@SuppressWarnings("unchecked")
public class OCOOrder extends AbstractOrder implements
        PropertyChangeListener, ExpiryDelegate, GUIDDelegate, PriceListener {

    /**
     * Values for ocoType; SPLIT_VOLUME equals the field's initial value 0, so
     * setOCOType(SPLIT_VOLUME) on a fresh object changes nothing and adds no price listener.
     */
    public static final int SPLIT_VOLUME = 0;
    public static final int SYNTHETIC = 1;
    public static final int NON_SPLIT_VOLUME = 2;

    /**
     * Changed only through setOCOType, which acts only when the new value differs from this one.
     */
    private int ocoType = 0;
    /**
     * Holds the last event whose old and new values were both non-null; hasPropertyChanged
     * compares each such event with it to drop exact repeats.
     */
    private PropertyChangeEvent lastEvent;
    /**
     * amountFilled is the sum of filled lots over all sub orders, recomputed by
     * updateOCOFillAndWorkingLots; canAmendToNewTotalLots refuses any total not above it.
     */
    private int lots, amountFilled;
    private String orderId;
    private JSession jSession;// hook to session object for later removal
    private GUID guid;
    /**
     * Every JOrder ever added through addToHistory, in insertion order; indices 0 and 1 are the
     * first two legs, while later replacement orders from placeNewOrder are appended after them.
     */
    private AbstractList<Order> subOrders;
    private BuySell buySell;
    private Date timeEntered;
    /**
     * Compound info shown for this order; updateOrder may replace the whole object when it is
     * amended as an OCOOrder.
     */
    private OCOOrderInfo orderInfo;
    private ExpiryStatus expiryStatus;
    @SuppressWarnings("rawtypes")
    public ExpiryDelegate.Zombie zombie;
    private OCOOrderType ocoOrderType = new OCOOrderType();
    /**
     * Field initializers run after super(session) returns, so this reads the inherited session
     * field at that point, and the constructor body can use orderManager at once.
     */
    private JOrderManager orderManager = (JOrderManager) session
            .getOrderManager();
    /**
     * Outgoing request for leg 2; built in the constructor, changed by updateOrder and
     * triggerStopOrder, and sent with sendQueuedOrder either at construction (split volume) or on
     * trigger.
     */
    private ApiNewOrder order2NewApiOrder;
    private Tradable order1Tradable, order2Tradable;
    private String order2Id;
    /**
     * Set only in priceChange after leg 1's cancel has been requested; processOCOOrder then sends
     * leg 2 through triggerStopOrder, and setOCOOrdersStatus skips local completion on leg 1's
     * cancel.
     */
    private boolean triggerOrder2 = false;
    private AbstractTraderPosition order2TraderPosition;
    private static final Logger logger = Logger.getLogger(OCOOrder.class);
    /**
     * Last seen value of getTotalTradedVolume; priceChange evaluates the last traded price only
     * when the volume has moved away from this value.
     */
    private int order2LastTradeVolume;
    private boolean isSplitVolume = false;
    /**
     * Set by doCancel; while true, checkCancelRejectedStates routes every split-volume fill event
     * into cancel().
     */
    private boolean internallyCancelled;
    /**
     * Split volume holds the sum of both legs' lots, e.g. 5 + 5 = 10; synthetic holds only leg 1's
     * lots; updateOrder may replace it with an amended total.
     */
    private int totalLots;
    private PriceFormat priceFormat;
    @SuppressWarnings("rawtypes")
    private ArrayList<List<Order>> history;
    /**
     * Keeps triggerStopOrder from sending leg 2 more than once.
     */
    private boolean triggerOrder2Once;

    /**
     * Any exception in the body is logged and the constructor still returns normally, so fields
     * set after the failing step keep their defaults.
     */
    public OCOOrder(JSession session, OrderSpecification order1Specification,
            String ocoOrderId, Order order1, String order2Id) {
        super(session);
        jSession = session;
        try {
            orderId = ocoOrderId;

            // Leg 2 is built from order 1's opposite specification; enforcing order2Id makes the
            // specification, the request object and the JOrder below share one id.
            OrderSpecification order2Specification = order1Specification
                    .getOcoOppOrderSpecification();
            order2Specification.setEnforcedOrderId(order2Id);
            order2NewApiOrder = orderManager.createNewOrderObject(
                    order2Specification, order2Id);
            // Real synthetic types send the request without algo params; all other types get
            // getStasOrderType(0).
            if (order2Specification.getOrderType().isRealSynthetic()) {
                order2NewApiOrder.setAPIAlgoOrderParams(null);
            } else {
                order2NewApiOrder
                        .setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(0));
            }
            Order order2 = new JOrder(session, order2Specification, order2Id);
            isSplitVolume = order1Specification.isSplitVolume();
            // The compound info combines both legs' infos; its state is then set to 3 directly.
            orderInfo = new OCOOrderInfo(order1.getOrderInfo(),
                    order2.getOrderInfo(), orderId, false, isSplitVolume);
            orderInfo.setOrderState(3);
            // Both legs must be in history before getOrder1 and getOrder2 are called below;
            // addToHistory also sets this object as parent and listener of each leg.
            addToHistory(1, order1);
            addToHistory(2, order2);
            this.order2Id = order2Id;

            order1Tradable = getOrder1().getTradable();
            order2Tradable = getOrder2().getTradable();
            priceFormat = order2Tradable.getPriceFormat();
            // Baseline for priceChange, so volume that existed before this order is not read as a
            // new trade.
            order2LastTradeVolume = getTotalTradedVolume(order2Tradable);

            // Leg 2 joins its account's trader position only when it is not locally inactive and
            // reports that it should be added.
            if (!getOrder2().getOrderInfo().isLocalInactive()
                    && getOrder2().shouldBeAddedToPosition()) {
                order2TraderPosition = (AbstractTraderPosition) order2Tradable
                        .getTraderPosition(getOrder2().getOrderInfo()
                                .getTraderAccount());
                order2TraderPosition.addOrder(getOrder2());
            }
            // Split volume sends leg 2 at once and leaves ocoType at 0, so no price listener is
            // added; synthetic adds the price listener through setOCOType and holds leg 2 back for
            // priceChange.
            if (order1Specification.isSplitVolume()) {
                setOCOType(OCOOrder.SPLIT_VOLUME);
                totalLots = order1.getOrderInfo().getLots()
                        + getOrder2().getOrderInfo().getLots();
                orderManager.sendQueuedOrder(getOrder2(), order2NewApiOrder);
            } else {
                setOCOType(OCOOrder.SYNTHETIC);
                totalLots = order1.getOrderInfo().getLots();
                addListenersTochildren();
            }

            if (order1Tradable instanceof JTradable) {
                guid = ((JTradable) order1Tradable).getGUID();
            }
            buySell = order1Specification.getBuySell();

            timeEntered = new Date();
            // Registers under orderId as owner of expiry status, which later reaches
            // setExpiryStatus.
            session.getRefDataManager().addExpiryStatusOwner(orderId, this);
            // The synthetic path reconciles the legs' current states right away through
            // setOCOOrdersStatus.
            if (!order1Specification.isSplitVolume()) {
                setOCOOrdersStatus();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Only JOrder instances are tracked; each gets this object as parent and as listener twice,
     * once for all properties and once for "state", and the manager list is reassigned after each
     * addition.
     */
    @SuppressWarnings("rawtypes")
    private void addToSubOrders(Order order) {
        if (!(order instanceof JOrder)) {
            return;
        }

        if (subOrders == null) {
            subOrders = new LinkedList<Order>();
        }

        JOrder jOrder = (JOrder) order;
        jOrder.setParent(this);
        jOrder.addPropertyChangeListener(this);
        jOrder.addPropertyChangeListener("state", this);

        this.subOrders.add(jOrder);

        orderManager.assignToList(this);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private synchronized void addToHistory(int legNum, Order order) {
        if (this.history == null) {
            this.history = new ArrayList<List<Order>>();
            history.add(new ArrayList());
            history.add(new ArrayList());
        }
        // Convert the legNum (1,2) value to legIdx (0,1) value
        // so that history entries can actually be reference by
        // index and are kept in sequential order based at 0
        int idx = legNum > 0 ? legNum - 1 : legNum;
        List<Order> al = this.history.get(idx);
        // Inserting at 0 keeps each list newest first, which getOrder1 and getOrder2 rely on;
        // legNum 2 lands in index 1, while 0 and 1 both land in index 0.
        al.add(0, order);
        addToSubOrders(order);
    }

    /**
     * Acts only when given an OCOOrder with more than one sub order; fills of replacement orders
     * add up with those of earlier legs, e.g. totalLots 10 with fills 3 and 2 gives filled 5 and
     * working 5.
     */
    public synchronized void updateOCOFillAndWorkingLots(Order order) {
        if (order instanceof OCOOrder && order.getSubObjects().size() > 1) {
            amountFilled = 0;
            for (Order o : order.getSubObjects()) {
                OrderInfo orderInfo = o.getOrderInfo();

                if (o instanceof JOrder) {
                    amountFilled += orderInfo.getFilledLots();
                }
            }
            this.orderInfo.setFilledLots(amountFilled);
            this.orderInfo.setWorkingLots(totalLots - amountFilled);
            this.orderInfo.setLots(totalLots);
        }
    }

    private boolean checkCompletedState() {
        // Returns true only when every sub order is completed, and also when there are none.
        for (Order o : getSubObjects()) {
            OrderInfo orderInfo = o.getOrderInfo();

            if (!orderInfo.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    // ***************************************************
    //
    // Implementation of Order interface
    //
    // ***************************************************

    @SuppressWarnings("rawtypes")
    public JOrder getOrder1() {
        // Reads the newest leg 1 order; it throws a NullPointerException if the constructor failed
        // before history was created.
        List<Order> al = history.get(0);
        return (JOrder) al.get(0); // latest order
    }

    @SuppressWarnings("rawtypes")
    public JOrder getOrder2() {
        List<Order> al = history.get(1);
        return (JOrder) al.get(0); // latest order
    }

    public ExpiryStatus getExpiryStatus() {
        return this.expiryStatus;
    }

    public Tradable getTradable() {
        return order1Tradable;
    }

    public Order getParentOrder() {
        return null;
    }

    public OrderInfo getOrderInfo() {
        return this.orderInfo;
    }

    public BuySell getBuySell() {
        return buySell;
    }

    /**
     * Lists the info of every sub order in insertion order, oldest first, unlike history, which is
     * newest first.
     */
    public synchronized ListModel getOrderHistory() {
        DefaultListModel history = new DefaultListModel();
        int s = subOrders.size();
        for (int i = 0; i < s; i++) {
            Order order = subOrders.get(i);
            history.addElement(order.getOrderInfo());
        }
        return history;
    }

    public ListModel getFills() {
        return new DefaultListModel();
    }

    public boolean isChecked() {
        return false;
    }

    public boolean isManaged() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean shouldBeAddedToPosition() {
        return false;
    }

    public Date getTimeEntered() {
        return timeEntered;
    }

    @SuppressWarnings("rawtypes")
    public ListModel getLogicalFills() {
        return new DefaultListModel();
    }

    public boolean isCompound() {
        return true;
    }

    public boolean isDrillable() {
        return false;
    }

    /**
     * Counts replacement orders as well as the two original legs.
     */
    public int getSubObjectCount() {
        return subOrders.size();
    }

    public boolean isGotoMarketAllowed() {
        return false;
    }

    /**
     * @return List of Order objects
     */
    public AbstractList<Order> getSubObjects() {
        return subOrders;
    }

    public GUID getGUID() {
        return guid;
    }

    /**
     * Removes this order from the manager and then detaches all listeners from it.
     */
    public void removeExpired() {
        if (jSession != null) {
            jSession.getOrderManager().removeOrder(this);
        }
        removeAllPropertyChangeListeners();
    }

    public void setZombie(Zombie z) {
        zombie = z;
    }

    public OrderType getOrderType() {
        return ocoOrderType;
    }

    // ***************************************************
    //
    // Implementation of ExpiryDelegate interface
    //
    // ***************************************************

    public void setExpiryStatus(ExpiryStatus expiryStatus) {
        // Fires only on a real change; an EXPIRED status is registered with the session before
        // listeners are told.
        if (this.expiryStatus != expiryStatus) {
            ExpiryStatus oldValue = this.expiryStatus;
            this.expiryStatus = expiryStatus;
            if (expiryStatus == ExpiryStatus.EXPIRED) {
                jSession.registerExpired(this);
            }
            firePropertyChange("ExpiryStatus", oldValue, expiryStatus);
        }
    }

    private int getTotalTradedVolume(Tradable tradable) {
        // Volume of price entry 25 of the tradable, or 0 when that entry is absent.
        return tradable.getPrice(25) != null ? tradable
                .getPrice(25).getVolume()
                : 0;
    }

    public void setOCOType(int type) {
        // For SYNTHETIC, the trade-volume baseline is reset when leg 2 has type 6, 7, 27 or 28,
        // and priceChange starts receiving leg 2's prices; any other type stops them.
        if (ocoType != type) {
            ocoType = type;
            if (ocoType == OCOOrder.SYNTHETIC) {
                if (getOrder2().getOrderType().getOrderTypeId() == 6
                        || getOrder2().getOrderType().getOrderTypeId() == 7
                        || getOrder2().getOrderType().getOrderTypeId() == 27
                        || getOrder2().getOrderType().getOrderTypeId() == 28) {
                    order2LastTradeVolume = getTotalTradedVolume(getOrder2()
                            .getTradable());
                }
                order2Tradable.addPriceListener(this);
            } else {
                order2Tradable.removePriceListener(this);
            }
        }
    }

    // fire order completed state and mark this order as completed
    private void setCompletedStateForOCO() {
        // State comes from both legs through calcOCOOrderState; listeners are then removed only
        // from sub orders 0 and 1, so replacement orders appended later keep this object as
        // listener.
        int state = calcOCOOrderState();
        orderInfo.setOrderState(state);
        orderInfo.setCompletedState(true);
        orderManager.assignToList(this);
        removeListenersFromchildren();
    }

    private int calcOCOOrderState() {
        // Delegates to OCOOrderInfo.calcOrderState with the states of the newest order of each
        // leg.
        int state = orderInfo.calcOrderState(getOrder1().getOrderInfo()
                .getOrderState(), getOrder2().getOrderInfo().getOrderState());
        return state;
    }

    private void changeOrderState(Order order, int state, String orderId) {
        // Acts only when given an OCOOrder; a rejection on either leg cancels every leg that can
        // still be cancelled, and the state stored afterwards is the one calculated from the legs.
        if (order instanceof OCOOrder) {
            int orderState = calcOCOOrderState();
            if (getOrder1().getOrderInfo().isRejected()
                    || getOrder2().getOrderInfo().isRejected()) {
                try {
                    if (getOrder1().getOrderInfo().canCancel()) {
                        orderManager.cancelJOrder(getOrder1());
                    }
                    if (getOrder2().getOrderInfo().canCancel()) {
                        orderManager.cancelJOrder(getOrder2());
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            orderInfo.setOrderState(orderState);
            if (OrderInfo.isCompleted(orderState)) {
                setCompletedStateForOCO();
            }
        }
    }

    // ***************************************************
    //
    // Implementation of PropertyChangeListener interface
    //
    // ***************************************************

    public void propertyChange(PropertyChangeEvent evt) {
        // Repeats and events carrying a null old or new value stop here, before any processing or
        // forwarding.
        if (!hasPropertyChanged(evt)) {
            return;
        }
        String name = evt.getPropertyName();
        try {
            // Errors from the order logic are logged so that the event is still forwarded below.
            if (name.equals("state") || name.equals("filledLots")) {
                sendOrders(name, evt.getSource());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Listeners of this order receive the child's event with this order as source.
        PropertyChangeEvent forward = new PropertyChangeEvent(this, name,
                evt.getOldValue(), evt.getNewValue());
        firePropertyChange(forward);

        // An expiry change reported by a child becomes this order's own expiry status.
        if (name.equals("ExpiryStatus")) {
            Object obj = evt.getNewValue();

            if (obj instanceof ExpiryStatus) {
                setExpiryStatus((ExpiryStatus) obj);
            }
        }
    }

    private boolean hasPropertyChanged(PropertyChangeEvent evt) {
        boolean hasChanged = false;
        // An event with a null old or new value always returns false, as does the first non-null
        // event, which is only stored; if the same event arrives twice in a row, only the first
        // can pass.
        if (evt.getNewValue() != null && evt.getOldValue() != null) {
            if (lastEvent == null) {
                lastEvent = evt;
                return hasChanged;
            } else {
                if (!lastEvent.getPropertyName().equals(evt.getPropertyName())) {
                    hasChanged = true;
                }
                // An event counts as new when its source, name, new value or old value differs
                // from the previous one; an exact repeat of the last event is dropped.
                if (lastEvent.getSource() != evt.getSource()) {
                    hasChanged = true;
                }
                if (!lastEvent.getNewValue().equals(evt.getNewValue())) {
                    hasChanged = true;
                }
                if (!lastEvent.getOldValue().equals(evt.getOldValue())) {
                    hasChanged = true;
                }
                lastEvent = evt;
            }
        } else {
            return hasChanged;
        }
        return hasChanged;
    }

    public void updateOrder(Order order, OrderAmendment amendment,
            boolean updateChild) {

        // A leg is amended on a copy of its info that keeps the current state; lots are applied
        // only when not negative, and each field is also written into order2NewApiOrder so a later
        // send of leg 2 carries it.
        if (order instanceof JOrder) {
            @SuppressWarnings("rawtypes")
            JOrder jorder = (JOrder) order;
            OrderInfo orderInfo = order.getOrderInfo();
            GenericOrderInfo genericOrderInfo = new GenericOrderInfo(orderInfo,
                    jorder, orderInfo.getPATSId(), orderInfo.getOrderState());
            if (amendment.getLots() >= 0) {
                genericOrderInfo.setLots(amendment.getLots());
                order2NewApiOrder.setTargetLots(amendment.getLots());
            }
            if (amendment.getPrice() != null) {
                order2NewApiOrder.setPrice(amendment.getPrice().getStringValue());
                genericOrderInfo.setPrice(amendment.getPrice());
                // A new leg price is also stored as the compound order's price2.
                this.orderInfo.setPrice2(amendment.getPrice());
            }
            if (amendment.getPrice2() != null) {
                order2NewApiOrder.setPrice2(amendment.getPrice2().toString());
                genericOrderInfo.setPrice2(amendment.getPrice2());
            }
            if (amendment.getTraderAccount() != null) {
                order2NewApiOrder
                        .setTraderAccount(amendment.getTraderAccount().getName()); // StringID
                                                                                   // instead
                                                                                   // of
                                                                                   // id;
                genericOrderInfo.setTraderAccount(amendment.getTraderAccount());
                this.orderInfo.setTraderAccount(amendment.getTraderAccount());
            }
            order2NewApiOrder.setReference(amendment.getReference());
            genericOrderInfo.setReference(amendment.getReference());
            this.orderInfo.setReference(amendment.getReference());
            order2NewApiOrder.setBigReference(amendment.getBigReference());
            genericOrderInfo.setBigReference(amendment.getBigReference());
            this.orderInfo.setBigReference(amendment.getBigReference());
            // The leg's info is replaced locally before, and whether or not, anything is sent to
            // the manager.
            jorder.setOrderInfo(genericOrderInfo);

            // Only a leg in state 3 or 7 has the amendment forwarded through the manager; in other
            // states the change stays local.
            if (orderInfo.getOrderState() == 3
                    || orderInfo.getOrderState() == 7) {
                try {
                    orderManager.amend(jorder, amendment, false);
                } catch (OrderException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        if (order instanceof OCOOrder) {
            OCOOrder ocoOrder = (OCOOrder) order;
            // The compound info is rebuilt from the given order's info and its leg 2 info before
            // the amendment is applied to it.
            this.orderInfo = new OCOOrderInfo(ocoOrder.getOrderInfo(),
                    ocoOrder.getOrder2().getOrderInfo(), orderId, false,
                    this.isSplitVolume);
            // New total lots must be positive and above amountFilled, e.g. with 4 filled a total
            // of 3 is ignored and a total of 6 sets totalLots to 6.
            if (amendment.getLots() > 0
                    && this.canAmendToNewTotalLots(amendment.getLots())) {
                this.orderInfo.setLots(amendment.getLots());
                totalLots = amendment.getLots();
            }
            if (amendment.getPrice() != null) {
                this.orderInfo.setPrice(amendment.getPrice());
            }
            if (amendment.getTraderAccount() != null) {
                this.orderInfo.setTraderAccount(amendment.getTraderAccount());
            }
            this.orderInfo.setReference(amendment.getReference());
            this.orderInfo.setBigReference(amendment.getBigReference());
            if (updateChild && canAmendToNewTotalLots(amendment.getLots())) {
                // Leg 2 gets the new total minus leg 1's fills, e.g. total 6 with leg 1 filled 2
                // gives leg 2 four lots; getOcoOrder2Amendment must return an amendment here.
                int lots = amendment.getLots()
                        - getOrder1().getOrderInfo().getFilledLots();
                OrderAmendment secondOrderAmendment = amendment
                        .getOcoOrder2Amendment();
                OrderAmendment childAmendment = new OrderAmendment(
                        secondOrderAmendment.getTraderAccount(),
                        secondOrderAmendment.getPrice(),
                        secondOrderAmendment.getPrice2(), lots,
                        secondOrderAmendment.getOpenClose(), null,
                        secondOrderAmendment.getReference());
                updateOrder(getOrder2(), childAmendment, false);
            }
        }

    }

    private boolean canAmendToNewTotalLots(int newTotalLots) {
        // A total equal to the filled amount is refused as well, e.g. 5 filled rejects 5 and
        // accepts 6.
        if (newTotalLots <= amountFilled) {
            return false;
        }
        return true;
    }

    public void priceChange(PriceEvent evt) {
        // Two routes can trigger: a new trade at or through leg 2's price, or leg 2 in state 13
        // with order type 2 seeing a crossing bid or offer.
        boolean sendOrder = false;
        @SuppressWarnings("rawtypes")
        OrderInfo order2Info = getOrder2().getOrderInfo();
        // Leg 2's price is re-read through priceFormat; a null result skips the trade route.
        Price order2Price1 = priceFormat.getPriceFor(order2Info.getPrice()
                .getStringValue());
        Price eventLastTradedPrice = evt.getLastTradedPrice();
        int totalTradedVolume = getTotalTradedVolume(order2Tradable);
        // A new trade is detected only by a change in total traded volume; the baseline moves only
        // when both prices are present.
        if (eventLastTradedPrice != null && order2Price1 != null
                && totalTradedVolume != order2LastTradeVolume) {
            order2LastTradeVolume = totalTradedVolume;
            // Side is buySell from order 1's specification; e.g. BUY with leg 2 at 100 triggers on
            // a trade at 100 or 101 but not at 99.
            if (buySell == BuySell.BUY
                    && order2Price1.getPrice() <= eventLastTradedPrice
                            .getPrice()) {
                sendOrder = true;
            }

            if (buySell == BuySell.SELL
                    && order2Price1.getPrice() >= eventLastTradedPrice
                            .getPrice()) {
                sendOrder = true;
            }
        }
        // Price entries 1 and 0 are passed as offer and bid respectively.
        if (getOrder2().getOrderInfo().getOrderState() == 13
                && getOrder2().getOrderInfo().getOrderType().getOrderTypeId() == 2) {
            if (canTakeOfferPrice(order2Tradable
                    .getPrice(1))
                    || canTakeBidPrice(order2Tradable
                            .getPrice(0))) {
                sendOrder = true;
            }
        }
        // Triggering only cancels leg 1 and stops price events; leg 2 is sent later by
        // triggerStopOrder when leg 1's cancel is reported.
        if (sendOrder && getOrder1().getOrderInfo().canCancel()) {
            try {
                orderManager.cancelJOrder(getOrder1());
                order2Tradable.removePriceListener(this);
                triggerOrder2 = true;
            } catch (OrderException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private boolean canTakeOfferPrice(Price offer) {
        // True only for BUY when the offer is at or below leg 2's price; a null offer gives false.
        if (offer != null && buySell == BuySell.BUY) {
            Price orderPrice = getOrder2().getOrderInfo().getPrice();
            if (offer.getPrice() <= orderPrice.getPrice()) {
                return true;
            }
        }
        return false;

    }

    private boolean canTakeBidPrice(Price bid) {
        // True only for SELL when the bid is at or above leg 2's price; a null bid gives false.
        if (bid != null && buySell == BuySell.SELL) {
            Price orderPrice = getOrder2().getOrderInfo().getPrice();
            if (bid.getPrice() >= orderPrice.getPrice()) {
                return true;
            }
        }
        return false;

    }

    // Check if order has been triggered when oppOrder has been cancelled if
    // child orders was already active or untriggered, set it to correct state
    // and trigger stop order if oco spread is part of synthetic
    private void triggerStopOrder() {
        try {
            @SuppressWarnings("rawtypes")
            OrderInfo order2Info = getOrder2().getOrderInfo();
            @SuppressWarnings("rawtypes")
            OrderInfo order1Info = getOrder1().getOrderInfo();

            // Leg 2 is sent only when it is not completed, leg 1 is not filled, leg 2's info is a
            // QueuedOrderInfo and no earlier trigger has happened.
            if (!OrderInfo.isCompleted(order2Info.getOrderState())
                    && !order1Info.isFilled() && order2Info instanceof QueuedOrderInfo
                    && !triggerOrder2Once) {
                int orderTypeId = getOrder2().getOrderType().getOrderTypeId();
                // Types 6 and 27 are resent as the exchange's order type 1 (marketType) with price
                // "0".
                if (orderTypeId == 6
                        || orderTypeId == 27) {
                    OrderType marketType = order2Tradable.getExchange()
                            .getOrderType(1);
                    order2NewApiOrder.setOrderTypeId(marketType
                            .getOrderTypeId());
                    order2NewApiOrder.setOrderType(marketType.getOrderType());
                    order2NewApiOrder.setPrice("0");
                    order2NewApiOrder
                            .setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(0));

                }
                // Types 7 and 28 are resent as the exchange's order type 2 (limitType) priced at
                // leg 2's price2, which the compound order also takes as price2; other types are
                // sent as built.
                if (orderTypeId == 7
                        || orderTypeId == 28) {
                    OrderType limitType = order2Tradable.getExchange()
                            .getOrderType(2);
                    order2NewApiOrder.setOrderTypeId(limitType.getOrderTypeId());
                    order2NewApiOrder.setOrderType(limitType.getOrderType());
                    order2NewApiOrder
                            .setPrice(order2Info.getPrice2().toString());
                    orderInfo.setPrice2(order2Info.getPrice2());
                    order2NewApiOrder
                            .setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(0));
                }
                // The flag is set before sending, so a failure in sendQueuedOrder is logged and is
                // not retried.
                triggerOrder2Once = true;
                orderManager.sendQueuedOrder(getOrder2(), order2NewApiOrder);
                // Listeners come back on both legs and on leg 2's tradable, so that the sent leg 2
                // is followed from here on.
                addListenersTochildren();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void addListenersTochildren() {
        // Uses sub orders 0 and 1, the original legs; each listener is removed before it is added
        // back.
        subOrders.get(0).removePropertyChangeListener(this);
        subOrders.get(0).addPropertyChangeListener(this);
        subOrders.get(1).removePropertyChangeListener(this);
        subOrders.get(1).addPropertyChangeListener(this);
        order2Tradable.removePriceListener(this);
        order2Tradable.removePropertyChangeListener(this);
        order2Tradable.addPriceListener(this);
        order2Tradable.addPropertyChangeListener(this);
    }

    private void removeListenersFromchildren() {
        // Detaches only the original legs and leg 2's tradable; replacement orders keep their
        // listeners.
        subOrders.get(0).removePropertyChangeListener(this);
        subOrders.get(1).removePropertyChangeListener(this);
        order2Tradable.removePriceListener(this);
        order2Tradable.removePropertyChangeListener(this);
    }

    @SuppressWarnings("rawtypes")
    private void placeNewOrder(int legNum, OrderSpecification orderSpecification)
            throws OrderException {
        // The new order takes a fresh id from the queue; addToHistory makes it the current order
        // of its leg before it is sent.
        String newOrderId = orderManager.getOrderQueue().getOrderId();
        ApiNewOrder orderNewApiOrder = orderManager.createNewOrderObject(
                orderSpecification, newOrderId);
        JOrder newOrder = new JOrder((JSession) session, orderSpecification,
                newOrderId);
        addToHistory(legNum, newOrder);
        orderManager.sendQueuedOrder(newOrder, orderNewApiOrder);
    }

    private int getWorkingLegs() {
        // Counts the newest order of each leg that is not completed, so the result is 0, 1 or 2.
        int result = 0;
        if (!getOrder1().getOrderInfo().isCompleted()) {
            result++;
        }
        if (!getOrder2().getOrderInfo().isCompleted()) {
            result++;
        }
        return result;
    }

    private final boolean isPending(@SuppressWarnings("rawtypes") OrderInfo orderInfo) {
        // States 10 and 9 count as pending; processSplitVolume does no rebalancing while either
        // leg is in one of them.
        return orderInfo.getOrderState() == 10
                || orderInfo.getOrderState() == 9;
    }

    /**
     * returns either "active lots" which are represented by children orders or
     * if the order is complete (e.g. it's manually cancelled) the "filled lots"
     * since they represent the correct number of lots to then require filling
     * 
     * @param orderInfo
     * @return active amount or filled amount if complete
     */
    public final int getOrderedLots(@SuppressWarnings("rawtypes") OrderInfo orderInfo) {
        // E.g. a cancelled leg with 5 lots and 3 filled gives 3, so it has 0 unfilled lots and any
        // new share must come from a new order.
        if (orderInfo.isCompleted()) {
            return orderInfo.getFilledLots();
        } else {
            return orderInfo.getLots();
        }
    }

    // Splits the quantity left to fill between the legs and returns, per leg,
    // the difference between its new share and its unfilled lots
    private int[] calcSplitDiffs(int qtyLeftToFill,
            @SuppressWarnings("rawtypes") OrderInfo leg1Info, @SuppressWarnings("rawtypes") OrderInfo leg2Info) {
        // E.g. 7 left, leg 1 with 5 lots and 2 filled, leg 2 with 5 lots and 1 filled: the
        // adjustment is 1, the splits are 4 and 3, and the diffs are 4 - 3 = 1 and 3 - 4 = -1.
        int[] diff = new int[2];

        int unfilledLotsLeg1 = getOrderedLots(leg1Info)
                - leg1Info.getFilledLots();
        int unfilledLotsLeg2 = getOrderedLots(leg2Info)
                - leg2Info.getFilledLots();
        // when leg 1 has filled at least as much as leg 2, leg 1 gets the odd lot
        int fillAdjustment;
        if (leg2Info.getFilledLots() > leg1Info.getFilledLots()) {
            fillAdjustment = 0;
        } else {
            fillAdjustment = 1;
        }
        // Integer division rounds down, so adding 1 gives leg 1 the odd lot: 7 left splits as 4
        // and 3, or as 3 and 4 when leg 2 has filled more.
        int newSplit1 = (qtyLeftToFill + fillAdjustment) / 2;
        int newSplit2 = qtyLeftToFill - newSplit1;

        diff[0] = newSplit1 - unfilledLotsLeg1;
        diff[1] = newSplit2 - unfilledLotsLeg2;

        return diff;
    }

    /**
     * Handles a rejected leg, a pending cancel of this order, a leg in state
     * 24 and an inactive or internally cancelled leg
     * 
     * @param leg1Info
     * @param leg2Info
     * @return true if one of these cases was handled
     * @throws OrderException
     */
    private boolean checkCancelRejectedStates(@SuppressWarnings("rawtypes") OrderInfo leg1Info,
            @SuppressWarnings("rawtypes") OrderInfo leg2Info) throws OrderException {
        boolean result = false;
        // Cases are checked in order and the first match wins: a leg in state 4 or 17, then this
        // order in state 9, then a leg in state 24, then an internal cancel or an inactive leg.
        if ((leg1Info.getOrderState() == 4)
                || (leg1Info.getOrderState() == 17)
                || (leg2Info.getOrderState() == 4)
                || (leg2Info.getOrderState() == 17)) {
            if (amountFilled > 0) {
                changeOrderState(this,
                        17,
                        orderId);
            } else {
                changeOrderState(this, 4,
                        orderId);
            }
            result = true;
        } else if (orderInfo.getOrderState() == 9) {
            // While this order is in state 9, true is returned even with legs still working, which
            // stops all rebalancing.
            if (getWorkingLegs() == 0) {
                if (amountFilled > 0) {
                    changeOrderState(this,
                            6,
                            orderId);
                } else {
                    changeOrderState(this, 5,
                            orderId);
                }
            }
            result = true;
        } else if ((leg1Info.getOrderState() == 24)
                || (leg2Info.getOrderState() == 24)) {
            doCancel(orderManager, 24);
            result = true;
        } else if (internallyCancelled || leg1Info.isInactive()
                || leg2Info.isInactive()) {
            cancel();
            result = true;
        }
        return result;
    }

    /**
     * If either leg has a reason set
     * 
     * @param leg1Info
     * @param leg2Info
     */
    private boolean reasonEntered(@SuppressWarnings("rawtypes") OrderInfo leg1Info,
            @SuppressWarnings("rawtypes") OrderInfo leg2Info) {
        // An empty reason counts as no reason; when a reason is present, the legs' combined lots
        // are stored in lots.
        if ((leg1Info.getReason() != null && !leg1Info.getReason().equals(""))
                || (leg2Info.getReason() != null && !leg2Info.getReason()
                        .equals(""))) {
            lots = leg1Info.getLots() + leg2Info.getLots();
            return true;
        } else {
            return false;
        }
    }

    private void setOCOOrdersStatus() {
        OrderInfo oldOrderInfo = orderInfo;
        @SuppressWarnings("rawtypes")
        OrderInfo order1Info = getOrder1().getOrderInfo();
        @SuppressWarnings("rawtypes")
        OrderInfo order2Info = getOrder2().getOrderInfo();
        // Both legs completed finishes this order; otherwise leg 2 in state 3 or completed cancels
        // leg 1 if it can still be cancelled.
        if (order1Info.isCompleted() && order2Info.isCompleted()) {
            setCompletedStateForOCO();
        } else if (order2Info.getOrderState() == 3
                || order2Info.isCompleted()) {
            try {
                if (order1Info.canCancel()) {
                    orderManager.cancelJOrder(getOrder1());
                }
            } catch (OrderException e) {
                logger.error(e.getMessage(), e);
            }
        }

        if (order1Info.isCompleted()) {
            int order2OState = order2Info.getOrderState();
            // After a price trigger, leg 1's cancel is what releases leg 2, so it must not
            // complete this order here; split volume keeps both legs independent.
            if (order1Info.isCancelled() && !triggerOrder2 && !isSplitVolume) {
                changeOrder2localState(5);
                setCompletedStateForOCO();
            }
            if (order1Info.isRejected()) {
                changeOrder2localState(5);
                setCompletedStateForOCO();
            }
            if (order1Info.isFilled() && !isSplitVolume) {
                changeOrder2localState(5);
                setCompletedStateForOCO();
            }
        }

        if (oldOrderInfo == null
                || oldOrderInfo.isCompleted() != orderInfo.isCompleted()) {
            orderManager.assignToList(this);
        }
        // Filled and working lots are refreshed after every state event.
        updateOCOFillAndWorkingLots(this);
    }

    /**
     * Amends order 2 to the working lots of order 1 when order 1 is in state
     * 8 or 7, and completes this order when order 1 is in state 8
     */
    private void handleFillMessage() {
        @SuppressWarnings("rawtypes")
        OrderInfo order1Info = getOrder1().getOrderInfo();
        // E.g. leg 1 in state 7 with 10 lots and 4 filled resizes leg 2 to 6 lots through
        // updateOrder, which forwards this only when leg 2 is in state 3 or 7.
        if (order1Info.getOrderState() == 8
                || order1Info.getOrderState() == 7) {
            OrderAmendment amendment = new OrderAmendment(
                    order1Info.getWorkingLots());
            updateOrder(getOrder2(), amendment, false);
        }
        // State 8 also marks leg 2 locally as state 5 and completes this order.
        if (order1Info.getOrderState() == 8) {
            changeOrder2localState(5);
            setCompletedStateForOCO();
        }
        updateOCOFillAndWorkingLots(this);
    }

    @SuppressWarnings("rawtypes")
    private void changeOrder2localState(int state) {
        // Leg 2's info is replaced by a copy in the given state with its own PATS id; the order
        // manager is not called.
        getOrder2().setOrderInfo(
                new GenericOrderInfo(getOrder2().getOrderInfo(), getOrder2(),
                        getOrder2().getOrderInfo().getPATSId(), state));
    }

    /*
     * Handles a state or fill change of a child leg, either as a split volume
     * order or as a plain OCO order, then recalculates this order's state
     */
    private void sendOrders(String state, Object src) throws OrderException {
        // Split volume rebalances only on fill changes, and for state changes only refreshes the
        // totals.
        if (isSplitVolume) {
            if (state.equals("filledLots")) {
                processSplitVolume();
            } else {
                updateOCOFillAndWorkingLots(this);
            }
        } else {
            processOCOOrder(state, src);
        }
        // State is recalculated from both legs after every event, whichever branch ran.
        orderInfo.setOrderState(calcOCOOrderState());
    }

    private void processOCOOrder(String state, Object src) {
        if (state.equals("state")) {
            setOCOOrdersStatus();
        } else if (state.equals("filledLots")) {
            handleFillMessage();
        }

        // trigger opp order (stop loss order) if the order1 is cancelled and is
        // one of the legs.
        if (src instanceof JOrder) {
            @SuppressWarnings("rawtypes")
            JOrder jOrder = (JOrder) src;
            // && binds tighter than ||, so this fires when the source is leg 1 in state 5, or any
            // leg in state 6, and only while triggerOrder2 is set.
            if (((jOrder.getOrderInfo().getPATSId().equals(getOrder1()
                    .getOrderInfo().getPATSId())
                    && jOrder.getOrderInfo().getOrderState() == 5 || jOrder
                    .getOrderInfo().getOrderState() == 6))
                    && triggerOrder2) {
                triggerStopOrder();
            }
        }
    }

    private void processSplitVolume() throws OrderException {
        updateOCOFillAndWorkingLots(this);
        // Reads the isCompleted field of the compound info directly; a completed or inactive
        // compound order is left as it is.
        if (!orderInfo.isCompleted && !orderInfo.isInactive()) {
            // QTY LEFT
            int left = this.totalLots - amountFilled;
            Order leg1 = this.getOrder1();
            Order leg2 = this.getOrder2();
            @SuppressWarnings("rawtypes")
            OrderInfo leg1Info = leg1.getOrderInfo();
            @SuppressWarnings("rawtypes")
            OrderInfo leg2Info = leg2.getOrderInfo();

            // checkCancelRejectedStates runs first even when nothing is left, and any case it
            // handles stops rebalancing.
            if (!this.checkCancelRejectedStates(leg1Info, leg2Info) && left > 0) {
                // leave the legs alone when either has a reason set
                if (reasonEntered(leg1Info, leg2Info)) {
                    return;
                }

                // E.g. totalLots 10 with 3 filled leaves 7, which calcSplitDiffs shares between
                // the legs before each leg is resized.
                if (!isPending(leg1Info) && !isPending(leg2Info)) {
                    int[] diffs = calcSplitDiffs(left, leg1Info, leg2Info);
                    int diffLeg1 = diffs[0];
                    int diffLeg2 = diffs[1];
                    adjustLeg(getOrder1(), diffLeg1, 1);
                    adjustLeg(getOrder2(), diffLeg2, 2);
                }
            }
            // Completion needs nothing left and a completed state calculated from both legs.
            if (left == 0
                    && OrderInfo.isCompleted(calcOCOOrderState())) {
                setCompletedStateForOCO();
                orderManager.assignToList(this);
            }
        }
    }

    /**
     * Adjusts a leg by the given amount: a working leg is amended or
     * cancelled, a completed leg gets a new order for extra lots
     * 
     * @param leg
     * @param diff
     * @param legNum
     */
    private void adjustLeg(Order leg, int diff, int legNum) {
        // A zero diff or a null leg does nothing, and a completed leg with a negative diff is left
        // as it is.
        if (diff != 0 && leg != null) {
            if (!leg.getOrderInfo().isCompleted()) {
                // amend or cancel a leg that is still working
                adjustLegByDiffAmount(leg, diff, legNum);
            } else {// leg COMPLETED
                // INCREASE
                if (diff > 0) {
                    processNewLotsInNewThread(leg, diff, legNum);
                }
            }
        }
    }

    /**
     * Runs on a new thread after 500 ms; the fill sum is taken under this object's monitor, the
     * same one the synchronized methods use.
     */
    private void processNewLotsInNewThread(final Order leg, final int volume, final int legNum) {
        Runnable r1 = new Runnable() {
            @SuppressWarnings("rawtypes")
            public void run() {
                try {
                    OrderInfo orderInfo;
                    Thread.sleep(500);//ms
                    int totalFilled = 0;
                    synchronized (OCOOrder.this) {
                        for(Order o : getSubObjects()) {
                            orderInfo = o.getOrderInfo();
                            totalFilled += orderInfo.getFilledLots();
                        }
                    }
                    
                    // No new order is placed once all fills reach totalLots, e.g. 10 of 10 after
                    // the delay.
                    if(totalLots != totalFilled){
                        // The new order copies the side, tradable, account, type, prices, flags,
                        // GTD and reference of the completed leg, with volume set to the positive
                        // diff.
                        OrderSpecification orderSpec = new OrderSpecification(
                                leg.getBuySell(),
                                leg.getTradable(),
                                leg.getOrderInfo().getTraderAccount(),
                                leg.getOrderType(),
                                leg.getOrderInfo().getPrice(),
                                leg.getOrderInfo().getPrice2(),
                                volume,
                                leg.getOrderInfo().isInactive(),
                                leg.getOrderInfo().getOpenClose(),
                                leg.getOrderInfo().getGTD(),
                                leg.getOrderInfo().getReference());
                        placeNewOrder(legNum, orderSpec);   
                    }               
                } catch (InterruptedException | OrderException e) {
                    e.printStackTrace();
                    logger.error("exception during process new lots in new thread:", e);
                }
            }
        };
        
        new Thread(r1).start();
    }

    /**
     * Amends the leg by the given amount, or cancels it when it would drop to
     * its minimum lots
     * 
     * @param leg
     * @param diff
     * @param legNum
     */
    private void adjustLegByDiffAmount(Order leg, int diff, int legNum) {
        // leg completed check already performed before this call

        if (leg != null) {
            // E.g. 4 lots, 2 filled, diff -1 gives 3 > min 2 and is amended; diff -2 gives 2,
            // which is not above min and has fills, so the leg is cancelled; an unfilled 3-lot leg
            // with diff -2 is amended to 1.
            int newLots = leg.getOrderInfo().getActualLots() + diff;
            if ((((newLots > 0) && leg.getOrderInfo().getFilledLots() == 0)
                    || (newLots > getMinLots(leg)))
                    && leg.getOrderInfo().canAmend()) {
                amendLeg(leg, newLots);
            } else {
                if (newLots <= getMinLots(leg)) {
                    cancelLeg(leg);
                }
            }
        }
    }

    private void amendLeg(Order leg, int newLots) {
        try {
            OrderAmendment amendment = new OrderAmendment(newLots);
            // Even after canAmend, a leg in state 9 or 10 is not amended; errors are logged.
            if (leg.getOrderInfo().canAmend()
                    && (leg.getOrderInfo().getOrderState() != 9)
                    && (leg.getOrderInfo().getOrderState() != 10)) {
                orderManager.amend(leg, amendment, false);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void cancelLeg(Order leg) {
        // if active (don't cancel complete or cancelled legs!)
        if (leg.getOrderInfo().canCancel()
                && (leg.getOrderInfo().getOrderState() != 9)
                && (leg.getOrderInfo().getOrderState() != 10)) {
            try {
                orderManager.cancelJOrder((JOrder) leg);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * returns the MIN qty of a leg: its filled lots, but at least 1
     */
    public int getMinLots(Order order) {
        // E.g. 0 filled gives 1 and 3 filled gives 3.
        return Math.max(1, order.getOrderInfo().getFilledLots());
    }

    public void cancel() throws OrderException {
        // setCompletedStateForOCO then replaces state 5 with the state calculated from the legs.
        doCancel(orderManager, 5);
        setCompletedStateForOCO();
    }

    private void doCancel(JOrderManager manager, int state) throws OrderException {
        // Leg 2 is cancelled through the manager only when it has order type 2, can be cancelled
        // and is not in state 13; otherwise it is only marked state 5 locally.
        if(getOrder2().getOrderType().getOrderTypeId() == 2 &&
                getOrder2().getOrderInfo().canCancel() &&
                getOrder2().getOrderInfo().getOrderState() != 13)
            manager.cancelJOrder(getOrder2());
        else
            changeOrder2localState(5);
        if (getOrder1().getOrderInfo().canCancel())
            manager.cancelJOrder(getOrder1());
        // The given state is stored before internallyCancelled is set, which sends later
        // split-volume checks into cancel().
        orderInfo.setOrderState(state);
        internallyCancelled = true;
    }
    
    /**
     * Inner copy of another order info whose fields updateOrder can change; because it is a
     * QueuedOrderInfo, a leg 2 given this info still passes triggerStopOrder's type check.
     */
    public class GenericOrderInfo extends QueuedOrderInfo {

        private IcebergAttributes icebergAttributes;

        public GenericOrderInfo(OrderInfo oi,
                @SuppressWarnings("rawtypes") JOrder jOrder,
                boolean inactive,
                String orderId) {
            super(oi, jOrder, inactive, orderId);
        }

        /**
         * Copies every field from info but takes its state and patsId from the arguments; the
         * callers in this class pass the source's own PATS id.
         */
        public GenericOrderInfo(OrderInfo info, @SuppressWarnings("rawtypes") JOrder jOrder,
                String orderId, int orderState) {
            super(info, jOrder, false, orderId);
            this.orderState = orderState;
            icebergAttributes = info.getIcebergAttributes();
            this.timeSent = info.getTimeSent();
            this.timeHostReceived = info.getTimeHostReceived();
            this.timeExchangeReceived = info.getTimeExchangeReceived();
            this.timeExchangeAck = info.getTimeExchangeAck();
            this.index = info.getIndex();
            this.filledLots = info.getFilledLots();
            this.patsId = orderId;
            this.reason = info.getReason();
            this.averagePrice = info.getAveragePrice(false);
            this.sequence = info.getSequence();
            this.gtd = info.getGTD();
            this.user = info.getUser();
            this.ticksOffMarket = info.getTicksOffMarket();
            this.startTime = info.getStartTime();
            this.syomsTriggerTime = info.getSyomsTriggerTime();
            this.exchangeOrderId = info.getExchangeOrderId();
            this.substate = info.getSyomsOrderSubState();
            this.syomsPriority = info.getSyomsPriority();
            this.triggered = info.isTriggered();
            this.extraOrderFields = info.getExtraOrderFields();
            this.icebergAttributes = info.getIcebergAttributes();

            this.lots = info.getLots();
            this.traderAccount = info.getTraderAccount();
            this.price = info.getPrice();
            this.price2 = info.getPrice2();
            this.openClose = info.getOpenClose();
            this.reference = info.getReference();
            this.bigReference = info.getBigReference();
            this.orderType = info.getOrderType();
            this.icebergAttributes = info.getIcebergAttributes();
        }

        @Override
        public IcebergAttributes getIcebergAttributes() {
            return icebergAttributes;
        }

        public void setLots(int lots) {
            this.lots = lots;
        }

        public void setPrice(Price price) {
            this.price = price;
        }

        public void setPrice2(Price price2) {
            this.price2 = price2;
        }

        public void setTraderAccount(TraderAccount account) {
            this.traderAccount = account;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public void setBigReference(String bigReference) {
            this.bigReference = bigReference;
        }

        @Override
        public int stasIndex() {
            // The STAS index is the same value as the API index.
            return apiIndex();        
        }
    }
}

package com.peltalor.api;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

/**
 * An order type of an exchange: what an order of the type needs (prices, volumes, dates, times)
 * and how it is handled. Order types are equal when they have the same name on the same exchange.
 * <p>
 * Some order type ids have a fixed meaning: 0 is the client side OCO type, 202 the broker
 * intervention type, 42 to 46 and 49 the wholesale (batch) types; see also {@link #isStop(int)},
 * {@link #isFixAlgo(int)} and {@link #isAPIAlgoOrder(Order)}.
 */
public abstract class OrderType {

    /**
     * Shared by every type built without prices; it has no elements, so it cannot be changed
     * through a type.
     */
    private static final OrderPriceType[] NO_PRICES = {};

    /** Order type id of the client side OCO order type. */
    private static final int OCO_ID = 0;

    /** Order type id of the broker intervention order type. */
    private static final int BROKER_INTERVENTION_ID = 202;

    /** Ids of the wholesale types: cross, basis, block, against actuals, EFS, asset allocation. */
    private static final int[] WHOLESALE_IDS = {42, 43, 44, 45, 46, 49};

    /** Ids of the stop types: stop, stop limit, synthetic stop, synthetic stop limit, trailing. */
    private static final int[] STOP_IDS = {6, 7, 27, 28, 133};

    /**
     * Ids of the algo types run by this API on the client, whose child orders are tagged with the
     * algo: OCO, Prism, Prism iceberg, bracket and the two BEP types.
     */
    private static final int[] API_ALGO_IDS = {OCO_ID, 207, 208, 10010, 10013, 10014};

    /** FIX algo order types use the ids from this one to {@link #FIX_ALGO_LAST_ID}. */
    private static final int FIX_ALGO_FIRST_ID = 1000;
    /**
     * Inclusive: 1999 is a FIX algo id, 2000 is not.
     */
    private static final int FIX_ALGO_LAST_ID = 1999;

    private final String orderType;
    private final String exchangeName;
    /**
     * -1 until set; it matches none of the fixed ids, so every id check gives false for it.
     */
    protected int orderTypeId = -1;
    /**
     * setPriceTypes may replace this with null, which getNumPricesReqd counts as no prices.
     */
    protected OrderPriceType[] priceTypes = NO_PRICES;
    /**
     * One volume unless a constructor says otherwise; dates and times default to none.
     */
    protected int numVolumesReqd = 1;
    protected int numDatesReqd;
    protected int numTimesReqd;
    /**
     * 0 until set, which is none of the iceberg or limit FAS tickets.
     */
    protected int ticketTypeId;
    /**
     * Null until set.
     */
    protected String[] amendableOrderTypes;
    /** The order type that holds this type's algo definition (its tags and constants), if any. */
    protected OrderType algoDelegate;
    /**
     * All of these flags are false unless a constructor or setter sets them.
     */
    private boolean synthetic;
    private boolean timeTriggered;
    private boolean realSynthetic;
    private boolean patsOrderType;
    private boolean autoCreated;
    private boolean multiDayOrder;

    /**
     * A type with no prices and one volume; the rest is set afterwards.
     */
    protected OrderType(String orderType, String exchangeName) {
        // Name and exchange are final because equals and hashCode rest on them alone.
        this.orderType = orderType;
        this.exchangeName = exchangeName;
    }

    protected OrderType(String orderType, String exchangeName, int orderTypeId,
                        OrderPriceType[] priceTypes, int numVolumesReqd) {
        this(orderType, exchangeName);
        this.orderTypeId = orderTypeId;
        this.priceTypes = priceTypes;
        this.numVolumesReqd = numVolumesReqd;
    }

    /**
     * @param synthetic true for a synthetic type run on this client
     * @param timeTriggered true if orders of the type wait for a trigger time
     * @param realSynthetic true for a synthetic type run by the host (SYOMS)
     * @param patsOrderType true for a type of the host itself rather than of the exchange
     */
    protected OrderType(String orderType, String exchangeName, int orderTypeId,
                        OrderPriceType[] priceTypes, int numVolumesReqd, int numDatesReqd,
                        int numTimesReqd, boolean synthetic, boolean timeTriggered,
                        boolean realSynthetic, boolean patsOrderType) {
        this(orderType, exchangeName, orderTypeId, priceTypes, numVolumesReqd);
        this.numDatesReqd = numDatesReqd;
        this.numTimesReqd = numTimesReqd;
        this.synthetic = synthetic;
        this.timeTriggered = timeTriggered;
        this.realSynthetic = realSynthetic;
        this.patsOrderType = patsOrderType;
    }

    // ---------------------------------------------------------------- id checks

    private static boolean contains(int[] ids, int id) {
        // Linear scan; the id tables hold at most six entries.
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for the stop types (stop, stop limit, their synthetic forms and trailing stop),
     *         whose single price is a stop price
     */
    public static boolean isStop(int orderTypeId) {
        return contains(STOP_IDS, orderTypeId);
    }

    /**
     * @return true for FIX algo order types, whose empty algo values are not sent
     */
    public static boolean isFixAlgo(int orderTypeId) {
        // Example: 1000 and 1999 are FIX algo ids; 999 and 2000 are not.
        return orderTypeId >= FIX_ALGO_FIRST_ID && orderTypeId <= FIX_ALGO_LAST_ID;
    }

    /**
     * @param order an order, or null
     * @return true if the order's type is an algo run by this API, so orders placed under it are
     *         tagged with it
     */
    public static boolean isAPIAlgoOrder(Order order) {
        // A null order or a null order type gives false rather than throwing. OCO is in the table,
        // so an OCO order counts as an API algo.
        return order != null && order.getOrderType() != null
                && contains(API_ALGO_IDS, order.getOrderType().getOrderTypeId());
    }

    /**
     * Uses the current id, which setOrderTypeId can change after construction.
     */
    public boolean isFixAlgo() {
        return isFixAlgo(orderTypeId);
    }

    public boolean isOCO() {
        return orderTypeId == OCO_ID;
    }

    public boolean isBrokerIntervention() {
        return orderTypeId == BROKER_INTERVENTION_ID;
    }

    /**
     * @return true for the wholesale types, placed as a batch of a buy and a sell order
     */
    public boolean isWholeSale() {
        // Wholesale ids are 42 to 46 and 49; 47 and 48 are not.
        return contains(WHOLESALE_IDS, orderTypeId);
    }

    // ---------------------------------------------------------------- properties

    /**
     * @return the name of the order type, as the host knows it
     */
    public String getOrderType() {
        return orderType;
    }

    /**
     * The same as the name; no shorter form is kept.
     */
    public String getShortDisplayName() {
        return orderType;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public void setOrderTypeId(int orderTypeId) {
        // The new id changes what the id checks give, but not equals or hashCode, so a type can
        // change id while held in a hash set.
        this.orderTypeId = orderTypeId;
    }

    public void setPriceTypes(OrderPriceType[] priceTypes) {
        this.priceTypes = priceTypes;
    }

    public int getNumPricesReqd() {
        // Null counts as no prices, so callers get 0 rather than an exception.
        return priceTypes == null ? 0 : priceTypes.length;
    }

    public int getNumVolumesReqd() {
        return numVolumesReqd;
    }

    public int getNumDatesReqd() {
        return numDatesReqd;
    }

    public void setNumDatesReqd(int numDatesReqd) {
        this.numDatesReqd = numDatesReqd;
    }

    public void setNumTimesReqd(int numTimesReqd) {
        this.numTimesReqd = numTimesReqd;
    }

    /**
     * @return true for synthetic types, whether run on this client or by the host
     */
    public boolean isSynthetic() {
        // True for either kind of synthetic; isRealSynthetic tells the host-run ones apart.
        return synthetic || realSynthetic;
    }

    /**
     * @return true for synthetic types run by the host (SYOMS), which take a trigger time and a
     *         priority
     */
    public boolean isRealSynthetic() {
        return realSynthetic;
    }

    public void setRealSynthetic(boolean realSynthetic) {
        this.realSynthetic = realSynthetic;
    }

    public boolean isTimeTriggered() {
        return timeTriggered;
    }

    public void setTimeTriggered(boolean timeTriggered) {
        this.timeTriggered = timeTriggered;
    }

    public void setPatsOrderType(boolean patsOrderType) {
        this.patsOrderType = patsOrderType;
    }

    /**
     * @return the kind of order ticket the type uses; 2 and 4 are iceberg tickets (4 with a
     *         fixed clip), 5 the limit FAS ticket
     */
    public int getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(int ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    /**
     * Sets the names of the order types an order of this type may be amended to.
     */
    public void setAmendableOrderTypes(String[] amendableOrderTypes) {
        this.amendableOrderTypes = amendableOrderTypes;
    }

    /**
     * @return true for a type made up on the fly for an order whose type the exchange did not list
     */
    public boolean isAutoCreated() {
        return autoCreated;
    }

    public void setAutoCreated(boolean autoCreated) {
        this.autoCreated = autoCreated;
    }

    public boolean isMultiDayOrder() {
        return multiDayOrder;
    }

    public void setMutliDayOrder(boolean multiDayOrder) {
        this.multiDayOrder = multiDayOrder;
    }

    // ---------------------------------------------------------------- algo

    /**
     * @return true if orders of the type carry algo values
     */
    public boolean isAlgo() {
        // Only the presence of a delegate decides this.
        return algoDelegate != null;
    }

    /**
     * @return the algo parameters of the type, or null when it has no algo definition
     */
    public List<AlgoTag> getAlgoTags() throws AlgoException {
        // The delegate's own failures come out as AlgoException.
        return algoDelegate == null ? null : algoDelegate.getAlgoTags();
    }

    /**
     * @return the algo values sent with every order of the type, or null when it has no algo
     *         definition
     */
    public List<AlgoValue> getAlgoConstants() throws AlgoException {
        return algoDelegate == null ? null : algoDelegate.getAlgoConstants();
    }

    // ---------------------------------------------------------------- expiry and listeners

    public abstract ExpiryStatus getExpiryStatus();

    public abstract void addPropertyChangeListener(PropertyChangeListener listener);

    public abstract void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public abstract void removePropertyChangeListener(PropertyChangeListener listener);

    public abstract void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    // ---------------------------------------------------------------- identity

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderType)) {
            return false;
        }
        OrderType other = (OrderType) obj;
        // Only name and exchange count: types that differ in id, prices or flags are still equal.
        // Arrays.equals on the pair copes with null names.
        return Arrays.equals(new Object[] {orderType, exchangeName},
                             new Object[] {other.orderType, other.exchangeName});
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so hashes agree with it; a null field hashes as 0.
        return Arrays.hashCode(new Object[] {orderType, exchangeName});
    }

    @Override
    public String toString() {
        // Only the name: types of different exchanges with the same name print alike.
        return orderType;
    }
}

package com.peltalor.api.common;

import com.peltalor.api.BuySell;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderPositionEntry;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceListener;
import com.peltalor.api.TotalPositionListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.TraderPositionListener;
import com.peltalor.util.PropertyChangeSupportEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * The position of one trader account in one tradable, made of its adjustments (fills and the
 * start of day position) and its working orders.
 * <p>
 * Bought and sold lots are the sums over all adjustments, the start of day position included,
 * which counts its long position as bought and its short position as sold at its price. Profit
 * and loss is worked out on average prices and turned into cash by {@link #quotedToCash(double)}:
 * <ul>
 * <li>fill P&amp;L: what the lots bought and sold against each other made, e.g. 10 bought at an
 * average of 100 and 4 sold at 103 make 4 &times; 3 = 12 points;</li>
 * <li>total P&amp;L: the fill P&amp;L plus the open lots valued at the last traded price (or the
 * settlement price when nothing has traded), e.g. the 6 open lots above at 101 add 6 points;</li>
 * <li>cumulative P&amp;L: the total P&amp;L plus the option premium reported with the start of day
 * position.</li>
 * </ul>
 * The position follows its orders' property changes: working lots are kept by order price, a
 * completed order leaves the position, and an order moved to another trader account takes its
 * fills and working lots to that account's position.
 */
public abstract class AbstractTraderPosition extends PropertyChangeSupportEx
        implements TraderPosition, PriceListener, PropertyChangeListener {

    protected static final Logger logger = Logger.getLogger(AbstractTraderPosition.class);

    /** Reads the prices needed for profit and loss whatever the user may see. */
    private static final PriceRequestDigest DIGEST = new PriceRequestDigest() {
    };

    protected Tradable tradable;
    protected TraderAccount traderAccount;
    protected int boughtLots;
    protected int soldLots;
    /** Open position exposure, as an amount; set by {@link #fetchBuyingPower()}. */
    protected double openExposure;
    /** Premium of the start of day option position, as the server reports it. */
    protected double optionsPremium;
    /** Profit and loss as a percentage of the start of day loss limit; set by getPLBurnRate. */
    protected double plBurnRate;
    /** The fills and other adjustments, oldest first. */
    protected DefaultListModel adjustments = new DefaultListModel();

    private StartOfDayPositionAdjustment startOfDayAdjustment;
    private double fillPL;
    private double totalPL;
    /**
     * Keyed by order price, and the key is null for orders whose info has no price. Together with
     * orderPrices it is guarded by the orderEntries lock. The two maps must stay in step: every
     * order in orderPrices sits in the entry under its filed price.
     */
    private final Map<Price, PositionEntry> orderEntries = new LinkedHashMap<Price, PositionEntry>();
    /** The price each order is filed under. */
    private final Map<Order, Price> orderPrices = new HashMap<Order, Price>();
    private final EventListenerList listeners = new EventListenerList();

    protected AbstractTraderPosition(Tradable tradable, TraderAccount traderAccount) {
        this.tradable = tradable;
        this.traderAccount = traderAccount;
    }

    public Tradable getTradable() {
        return tradable;
    }

    public TraderAccount getTraderAccount() {
        return traderAccount;
    }

    public int getBoughtLots() {
        return boughtLots;
    }

    public int getSoldLots() {
        return soldLots;
    }

    /**
     * @return the cash made by the lots bought and sold against each other
     */
    public double getFillPL() {
        return fillPL;
    }

    /**
     * @return the fill P&amp;L plus the open lots valued at the current price, in cash
     */
    public double getTotalPL() {
        return totalPL;
    }

    /**
     * @return the total P&amp;L plus the start of day option premium
     */
    public double getCumulativePL() {
        return totalPL + optionsPremium;
    }

    /**
     * Converts an amount in the tradable's quoted currency (points) into cash.
     */
    protected abstract double quotedToCash(double price);

    // ---------------------------------------------------------------- adjustments

    public ListModel getPositionAdjustments() {
        return adjustments;
    }

    public boolean hasPositionAdjustments() {
        return adjustments.getSize() > 0;
    }

    /**
     * Adds a fill once; a fill the position holds already is ignored.
     */
    public void addFill(Fill fill) {
        // The check and the add share one lock so that a fill delivered twice is added only once.
        // A duplicate returns without firing any event.
        synchronized (adjustments) {
            if (containsFill(fill)) {
                return;
            }
            adjustments.addElement(fill);
        }
        // Recalculation and listeners run outside the lock.
        positionChanged();
    }

    public boolean containsFill(Fill fill) {
        synchronized (adjustments) {
            return adjustments.contains(fill);
        }
    }

    /**
     * @return the start of day position, or null when there is none
     */
    public StartOfDayPositionAdjustment getStartOfDayAdjustment() {
        return startOfDayAdjustment;
    }

    /**
     * Sets the start of day position, replacing the one held before.
     */
    public void setStartOfDayAdjustment(StartOfDayPositionAdjustment adjustment) {
        synchronized (adjustments) {
            // Passing null clears the start of day position. Events fire even when the same
            // adjustment is set again.
            if (startOfDayAdjustment != null) {
                adjustments.removeElement(startOfDayAdjustment);
            }
            startOfDayAdjustment = adjustment;
            if (adjustment != null) {
                adjustments.addElement(adjustment);
            }
        }
        positionChanged();
    }

    public void removeAdjustment(PositionAdjustment adjustment) {
        boolean removed;
        synchronized (adjustments) {
            removed = adjustments.removeElement(adjustment);
            // The field is cleared even when the list did not hold the adjustment. Events fire
            // only if something was removed.
            if (adjustment == startOfDayAdjustment) {
                startOfDayAdjustment = null;
            }
        }
        if (removed) {
            positionChanged();
        }
    }

    /**
     * Sums the lots of the adjustments again and works out the profit and loss at the current
     * price.
     */
    protected void recalculatePL() {
        int bought = 0;
        int sold = 0;
        // lots without a price count in the position but not in the average prices
        int pricedBought = 0;
        int pricedSold = 0;
        double buyValue = 0;
        double sellValue = 0;
        synchronized (adjustments) {
            for (int i = 0; i < adjustments.getSize(); i++) {
                PositionAdjustment adjustment = (PositionAdjustment) adjustments.getElementAt(i);
                bought += adjustment.getBoughtLots();
                sold += adjustment.getSoldLots();
                Price price = adjustment.getPrice();
                // Lots with a price enter the averages. Every lot counts in bought and sold.
                if (price != null) {
                    pricedBought += adjustment.getBoughtLots();
                    pricedSold += adjustment.getSoldLots();
                    buyValue += adjustment.getBoughtLots() * price.getPrice();
                    sellValue += adjustment.getSoldLots() * price.getPrice();
                }
            }
        }
        // With no priced lots on a side, its average is 0. The open check below keeps that 0 out
        // of the open valuation.
        double averageBuy = pricedBought > 0 ? buyValue / pricedBought : 0;
        double averageSell = pricedSold > 0 ? sellValue / pricedSold : 0;
        // For example, 10 bought at 100 and 4 sold at 103 give min(10, 4) × (103 − 100) = 12
        // points.
        double realised = Math.min(pricedBought, pricedSold) * (averageSell - averageBuy);
        double open = 0;
        int net = bought - sold;
        Price mark = net != 0 ? getMarkPrice() : null;
        // Open lots are valued only against a real average. With the 6 net long lots above and a
        // mark of 101, this adds 6 × (101 − 100) = 6, for a total of 18 points. When net is short,
        // for example −3 with an average sell of 103 and a mark of 101, it adds 3 × 2 = 6.
        if (mark != null && (net > 0 ? pricedBought : pricedSold) > 0) {
            open = net > 0 ? net * (mark.getPrice() - averageBuy) : -net * (averageSell - mark.getPrice());
        }
        boughtLots = bought;
        soldLots = sold;
        // Zero is kept as exactly 0 without calling quotedToCash.
        fillPL = realised != 0 ? quotedToCash(realised) : 0;
        totalPL = realised + open != 0 ? quotedToCash(realised + open) : 0;
    }

    /**
     * The price open lots are valued at: the last traded price, else the settlement price.
     */
    private Price getMarkPrice() {
        // DIGEST reads the price regardless of what the user may see, so the valuation does not
        // depend on the user's price permissions.
        PriceSignature signature = PriceSignature.getSignature(DIGEST);
        Price price = tradable.getPriceSigned(signature, 5);
        if (price == null) {
            price = tradable.getPriceSigned(signature, 77);
        }
        return price;
    }

    // ---------------------------------------------------------------- working orders

    /**
     * Adds a working order, or files it again under its current price when it is held already.
     * A completed order is not kept.
     */
    public void addOrder(Order order) {
        OrderInfo info = order.getOrderInfo();
        // A completed order is dropped rather than filed. removeOrder fires only if the order was
        // held.
        if (info != null && info.isCompleted()) {
            removeOrder(order);
            return;
        }
        boolean added;
        synchronized (orderEntries) {
            // The listener is registered only the first time. A second registration would deliver
            // every change twice.
            added = !orderPrices.containsKey(order);
            fileOrder(order);
        }
        if (added) {
            order.addPropertyChangeListener(this);
        }
        // This fires even when the order was already filed under the same price.
        workingOrdersChanged();
    }

    public void removeOrder(Order order) {
        boolean removed;
        synchronized (orderEntries) {
            removed = unfileOrder(order);
        }
        if (removed) {
            // Listener removal and events happen outside the lock.
            order.removePropertyChangeListener(this);
            workingOrdersChanged();
        }
    }

    /**
     * @return the working orders at the price, or null when there are none
     */
    public OrderPositionEntry getOrderPositionEntry(Price price) {
        synchronized (orderEntries) {
            return orderEntries.get(price);
        }
    }

    public Iterator<OrderPositionEntry> getOrderPositionEntries() {
        synchronized (orderEntries) {
            // A snapshot, so later filing does not disturb the iteration. The entries inside are
            // still live.
            return new ArrayList<OrderPositionEntry>(orderEntries.values()).iterator();
        }
    }

    /**
     * @return the working lots of the buy orders
     */
    public int getWorkingBuys() {
        return getWorkingLots(BuySell.BUY);
    }

    /**
     * @return the working lots of the sell orders
     */
    public int getWorkingSells() {
        return getWorkingLots(BuySell.SELL);
    }

    private int getWorkingLots(BuySell side) {
        int lots = 0;
        synchronized (orderEntries) {
            for (Order order : orderPrices.keySet()) {
                OrderInfo info = order.getOrderInfo();
                // Orders without info, completed orders and inactive orders add no working lots.
                if (order.getBuySell() == side && info != null && !info.isCompleted() && !info.isInactive()) {
                    lots += info.getWorkingLots();
                }
            }
        }
        return lots;
    }

    /**
     * Callers must hold the orderEntries lock. An order already filed under an equal price, null
     * included, is left where it is. Otherwise it moves to its new price.
     */
    private void fileOrder(Order order) {
        OrderInfo info = order.getOrderInfo();
        Price price = info != null ? info.getPrice() : null;
        if (orderPrices.containsKey(order)) {
            Price filed = orderPrices.get(order);
            if (filed == null ? price == null : filed.equals(price)) {
                return;
            }
            unfileOrder(order);
        }
        PositionEntry entry = orderEntries.get(price);
        if (entry == null) {
            entry = new PositionEntry();
            orderEntries.put(price, entry);
        }
        entry.orders.addElement(order);
        orderPrices.put(order, price);
    }

    /**
     * Callers must hold the orderEntries lock. An entry left empty is removed, so
     * getOrderPositionEntry returns null for that price.
     */
    private boolean unfileOrder(Order order) {
        if (!orderPrices.containsKey(order)) {
            return false;
        }
        Price price = orderPrices.remove(order);
        PositionEntry entry = orderEntries.get(price);
        if (entry != null) {
            entry.orders.removeElement(order);
            if (entry.orders.isEmpty()) {
                orderEntries.remove(price);
            }
        }
        return true;
    }

    /**
     * Follows the orders of the position: a new trader account moves the order to that account's
     * position, any other change files the order under its current price, and a completed order
     * leaves the position.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (!(evt.getSource() instanceof Order)) {
            return;
        }
        Order order = (Order) evt.getSource();
        synchronized (orderEntries) {
            // This drops events from orders no longer held, which can still arrive because the
            // listener is removed outside the lock.
            if (!orderPrices.containsKey(order)) {
                return;
            }
        }
        // The lock is released first, so it is never held while another position's lock is taken
        // during a transfer.
        if ("traderAccount".equals(evt.getPropertyName())) {
            Object account = evt.getNewValue();
            // The accounts are compared by identity. The same account raises no transfer.
            if (account instanceof TraderAccount && account != traderAccount) {
                transferPositionToTraderAccount((TraderAccount) account, order);
            }
        } else if ("orderInfo".equals(evt.getPropertyName())) {
            OrderInfo info = order.getOrderInfo();
            if (info == null || info.isCompleted()) {
                removeOrder(order);
            } else {
                synchronized (orderEntries) {
                    fileOrder(order);
                }
                workingOrdersChanged();
            }
        }
    }

    /**
     * Moves an order that now belongs to another trader account, with its fills, from this
     * account's positions to the other account's. Each fill goes to the position of its own
     * tradable, so the legs of a strategy order move too.
     */
    protected void transferPositionToTraderAccount(TraderAccount newAccount, Order order) {
        // This position stops following the order before the new position starts.
        removeOrder(order);
        AbstractTraderPosition newPosition = positionOf(order.getTradable(), newAccount);
        // With no such position for the new account, the order is simply dropped here, while its
        // fills still move below.
        if (newPosition != null) {
            newPosition.addOrder(order);
        }
        ListModel fills = order.getFills();
        for (int i = 0; i < fills.getSize(); i++) {
            Fill fill = (Fill) fills.getElementAt(i);
            AbstractTraderPosition from = positionOf(fill.getTradable(), traderAccount);
            AbstractTraderPosition to = positionOf(fill.getTradable(), newAccount);
            // Each fill moves only from a position that holds it, so a fill is never added twice
            // or moved onto its own position.
            if (from != null && to != null && from != to && from.containsFill(fill)) {
                from.removeAdjustment(fill);
                to.addFill(fill);
            }
        }
    }

    private static AbstractTraderPosition positionOf(Tradable tradable, TraderAccount account) {
        TraderPosition position = tradable != null ? tradable.getTraderPosition(account) : null;
        return position instanceof AbstractTraderPosition ? (AbstractTraderPosition) position : null;
    }

    // ---------------------------------------------------------------- events

    /**
     * Values open lots again when the last traded price changes.
     */
    public void priceChange(PriceEvent evt) {
        // Nothing is recalculated when the position is flat, since only open lots depend on the
        // price. boughtLots and soldLots are those of the last recalculation.
        if (boughtLots != soldLots) {
            recalculatePL();
            fireTotalPositionEvent();
        }
    }

    /**
     * Works the open position exposure and the P&amp;L burn rate out again.
     */
    protected void refreshBuyingPower() {
        fetchBuyingPower();
        getPLBurnRate();
    }

    public void addTraderPositionListener(TraderPositionListener listener) {
        listeners.add(TraderPositionListener.class, listener);
    }

    public void removeTraderPositionListener(TraderPositionListener listener) {
        listeners.remove(TraderPositionListener.class, listener);
    }

    public void addTotalPositionListener(TotalPositionListener listener) {
        listeners.add(TotalPositionListener.class, listener);
    }

    public void removeTotalPositionListener(TotalPositionListener listener) {
        listeners.remove(TotalPositionListener.class, listener);
    }

    /**
     * Tells the total position listeners that the profit and loss, margin or buying power changed.
     */
    protected void fireTotalPositionEvent() {
        // getListeners returns an array, so listeners may be removed while events are being fired.
        for (TotalPositionListener listener : listeners.getListeners(TotalPositionListener.class)) {
            try {
                listener.totalPositionChanged(this);
            } catch (RuntimeException e) {
                logger.error("Exception in total position listener for " + tradable.getCode(), e);
            }
        }
    }

    private void fireTraderPositionEvent() {
        for (TraderPositionListener listener : listeners.getListeners(TraderPositionListener.class)) {
            try {
                listener.positionChanged(this);
            } catch (RuntimeException e) {
                logger.error("Exception in trader position listener for " + tradable.getCode(), e);
            }
        }
    }

    private void positionChanged() {
        // The values are recalculated before firing, so listeners read the new P&L.
        recalculatePL();
        fireTraderPositionEvent();
        fireTotalPositionEvent();
    }

    private void workingOrdersChanged() {
        // Working orders do not enter the P&L, so only the buying power is refreshed.
        refreshBuyingPower();
        fireTraderPositionEvent();
        fireTotalPositionEvent();
    }

    /**
     * Stops following the orders and prices of the position and drops all its listeners.
     */
    public void dispose() {
        List<Order> orders;
        synchronized (orderEntries) {
            // Orders are copied under the lock and their listeners removed outside it.
            orders = new ArrayList<Order>(orderPrices.keySet());
            orderPrices.clear();
            orderEntries.clear();
        }
        for (Order order : orders) {
            order.removePropertyChangeListener(this);
        }
        tradable.removePriceListener(this);
        removeAllPropertyChangeListeners();
    }

    /**
     * Drops the trader position and total position listeners as well as the property change
     * listeners.
     */
    @Override
    public void removeAllPropertyChangeListeners() {
        super.removeAllPropertyChangeListeners();
        // Each listener type is removed from its own array copy, so removing during the loop is
        // allowed.
        for (TraderPositionListener listener : listeners.getListeners(TraderPositionListener.class)) {
            listeners.remove(TraderPositionListener.class, listener);
        }
        for (TotalPositionListener listener : listeners.getListeners(TotalPositionListener.class)) {
            listeners.remove(TotalPositionListener.class, listener);
        }
    }

    /**
     * The working orders of the position at one price.
     */
    private static class PositionEntry implements OrderPositionEntry {

        /**
         * Changed only under the owning position's orderEntries lock, but getOrders hands out the
         * live model.
         */
        private final DefaultListModel orders = new DefaultListModel();

        public ListModel getOrders() {
            return orders;
        }
    }
}

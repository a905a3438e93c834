package com.peltalor.api.common;

import com.peltalor.api.BuySell;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.Order;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JFill;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JStrategyLeg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The fills of one order as the trader sees them ("logical fills"). Fills of an outright order,
 * and fills reported against a strategy itself, are shown as they are. The leg fills of a strategy
 * order are collected per leg, and each time they make up further whole strategy lots (each leg
 * having filled its volume ratio that many times) one strategy fill is made for those lots: it
 * takes the legs' lots first in, first out, and its price is the legs' average prices combined by
 * their price ratios, bought legs added and sold legs taken off. A strategy fill lists the leg
 * fills it was made from as its parts.
 * <p>
 * The monitor follows the order's list of fills, so fills added to the order later show up in
 * every tag's list as well.
 */
public class FillMonitorThatFakesStrategyFills extends Monitor {

    /**
     * Every change to this list replaces the fills wholesale, as orderFillsChanged does.
     */
    private final DefaultListModel orderFills;
    private final JSession session;
    /** The fills of the order, oldest first. */
    private final List<Fill> fills = new ArrayList<Fill>();
    /**
     * Replaced with a new list on each rebuild and never changed afterwards, so a list already
     * handed to publish stays as it was.
     */
    private List<Fill> logicalFills = new ArrayList<Fill>();
    private final Map<String, DefaultListModel> models = new HashMap<String, DefaultListModel>();

    public FillMonitorThatFakesStrategyFills(DefaultListModel orderFills, JSession session) {
        this.orderFills = orderFills;
        this.session = session;
        // Any change, removals and reorders included, makes the whole list be read again.
        orderFills.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                orderFillsChanged();
            }

            public void intervalRemoved(ListDataEvent e) {
                orderFillsChanged();
            }

            public void contentsChanged(ListDataEvent e) {
                orderFillsChanged();
            }
        });
    }

    /**
     * @return the tag's list, holding the logical fills made so far
     */
    @Override
    public synchronized DefaultListModel getMonitor(String tag) {
        // Only a tag's first call fills its list. Later calls get the same list, which rebuild
        // keeps up to date.
        DefaultListModel model = super.getMonitor(tag);
        if (!models.containsKey(tag)) {
            models.put(tag, model);
            publish(model, logicalFills);
        }
        return model;
    }

    @Override
    public synchronized void release(String tag) {
        super.release(tag);
        models.remove(tag);
    }

    /**
     * Takes a fill of the order into account.
     */
    @Override
    public void add(Object item) {
        if (!(item instanceof Fill)) {
            return;
        }
        synchronized (this) {
            // A fill equal to one already held is ignored, so it is counted only once.
            if (fills.contains(item)) {
                return;
            }
            fills.add((Fill) item);
        }
        // Called after this lock is released; rebuild takes it itself and publishes outside it.
        rebuild();
    }

    private void orderFillsChanged() {
        List<Fill> current = new ArrayList<Fill>();
        // Holds the list's lock while copying, so a writer that also locks it cannot change the
        // size mid-loop.
        synchronized (orderFills) {
            for (int i = 0; i < orderFills.getSize(); i++) {
                current.add((Fill) orderFills.getElementAt(i));
            }
        }
        synchronized (this) {
            // Fills given to add but missing from the order's list are dropped here.
            fills.clear();
            fills.addAll(current);
        }
        rebuild();
    }

    /**
     * Works the logical fills out again from all fills and brings every tag's list up to date.
     */
    private void rebuild() {
        List<Fill> result = new ArrayList<Fill>();
        // Keyed by zero-based leg index; each queue holds the leg's fills oldest first.
        Map<Integer, LinkedList<LegLots>> legs = new HashMap<Integer, LinkedList<LegLots>>();
        List<DefaultListModel> targets;
        synchronized (this) {
            for (Fill fill : fills) {
                Strategy strategy = strategyOf(fill);
                // -1 means the fill is shown as it is: an outright fill, a fill on the strategy
                // itself, or one matching no leg.
                int leg = strategy == null ? -1 : legIndexOf(strategy, fill);
                if (leg < 0) {
                    result.add(fill);
                    continue;
                }
                LinkedList<LegLots> queue = legs.get(leg);
                if (queue == null) {
                    queue = new LinkedList<LegLots>();
                    legs.put(leg, queue);
                }
                queue.add(new LegLots(fill));
                // One-based position the strategy fill would take in the result, used in its id.
                // With two fills already there it is 3.
                Fill strategyFill = makeStrategyFill(strategy, legs, fill, result.size() + 1);
                if (strategyFill != null) {
                    result.add(strategyFill);
                }
            }
            logicalFills = result;
            targets = new ArrayList<DefaultListModel>(models.values());
        }
        // Each list is changed under its own lock only, so its listeners never run while this
        // monitor's lock is held.
        for (DefaultListModel model : targets) {
            publish(model, result);
        }
    }

    /**
     * Makes a strategy fill for the whole strategy lots the collected leg lots now cover, or
     * returns null when they cover none.
     */
    private Fill makeStrategyFill(Strategy strategy, Map<Integer, LinkedList<LegLots>> legs, Fill lastFill,
            int number) {
        int legCount = strategy.getNumberOfLegs();
        int lots = Integer.MAX_VALUE;
        for (int i = 0; i < legCount; i++) {
            // A ratio below 1 counts as 1, which keeps the division from being by zero.
            int ratio = Math.max(strategy.getLeg(i).getVolumeRatio(), 1);
            lots = Math.min(lots, available(legs.get(i)) / ratio);
        }
        // MAX_VALUE is left only when the strategy has no legs. Otherwise lots is the smallest
        // share over the legs: with ratios 1 and 2 and 3 and 5 lots available, 3 and 2 give 2.
        if (lots <= 0 || lots == Integer.MAX_VALUE) {
            return null;
        }
        double value = 0;
        List<Fill> parts = new ArrayList<Fill>();
        for (int i = 0; i < legCount; i++) {
            StrategyLeg leg = strategy.getLeg(i);
            int needed = lots * Math.max(leg.getVolumeRatio(), 1);
            double legValue = take(legs.get(i), needed, parts);
            double priceRatio = leg instanceof JStrategyLeg
                    ? ((JStrategyLeg) leg).getPriceRatio()
                    : leg.getVolumeRatio();
            // legValue / needed is the average price of the lots taken. Buying at 101.5 and
            // selling at 100.25, both ratio 1, gives 1.25.
            value += (leg.getBuySell() == BuySell.SELL ? -1 : 1) * priceRatio * legValue / needed;
        }
        PriceFormat format = session.getRefDataManager().getPriceFormat(strategy.getTicksPerPoint(),
                strategy.getTickSize());
        Price price = format.getPriceFor(value, lots, RoundingPreferences.ROUND_NEAREST);
        return new StrategyFill(lastFill, strategy, lots, price, parts, number);
    }

    private static int available(LinkedList<LegLots> queue) {
        int lots = 0;
        if (queue != null) {
            for (LegLots legLots : queue) {
                lots += legLots.remaining;
            }
        }
        return lots;
    }

    /**
     * Takes lots from the oldest leg fills and returns their value (lots times price).
     */
    private static double take(LinkedList<LegLots> queue, int lots, List<Fill> parts) {
        double value = 0;
        // Needs the queue to hold at least lots; otherwise getFirst throws NoSuchElementException.
        while (lots > 0) {
            LegLots head = queue.getFirst();
            int taken = Math.min(lots, head.remaining);
            Price price = head.fill.getPrice();
            // A leg fill without a price adds 0 to the value.
            value += taken * (price != null ? price.getPrice() : 0);
            head.remaining -= taken;
            lots -= taken;
            // A leg fill whose lots are split is a part of every strategy fill it feeds.
            if (!parts.contains(head.fill)) {
                parts.add(head.fill);
            }
            if (head.remaining == 0) {
                queue.removeFirst();
            }
        }
        return value;
    }

    private static Strategy strategyOf(Fill fill) {
        Order order = fill.getOrder();
        Tradable tradable = order != null ? order.getTradable() : null;
        // Compared by identity: a fill on the strategy tradable itself is not a leg fill.
        return tradable instanceof Strategy && tradable != fill.getTradable() ? (Strategy) tradable : null;
    }

    /**
     * The leg a fill belongs to: its leg number when it carries one, else the first leg of its
     * tradable; -1 when it is not a leg fill.
     */
    private static int legIndexOf(Strategy strategy, Fill fill) {
        if (fill instanceof JFill) {
            int legNumber = ((JFill) fill).getLegNumber();
            // Leg numbers are one-based. Out of range, the leg is found by tradable identity
            // instead.
            if (legNumber > 0 && legNumber <= strategy.getNumberOfLegs()) {
                return legNumber - 1;
            }
        }
        for (int i = 0; i < strategy.getNumberOfLegs(); i++) {
            if (strategy.getLeg(i).getTradable() == fill.getTradable()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the list hold the fills, keeping the entries it already has in common with them.
     */
    @SuppressWarnings("unchecked")
    private static void publish(DefaultListModel model, List<Fill> fills) {
        synchronized (model) {
            int common = 0;
            // Only the common prefix is kept. For A, B, C against A, B2, C, both B and C are
            // removed, then B2 and C are added.
            while (common < model.getSize() && common < fills.size()
                    && sameFill((Fill) model.getElementAt(common), fills.get(common))) {
                common++;
            }
            while (model.getSize() > common) {
                // Removes from the end, so no remaining element has to shift.
                model.removeElementAt(model.getSize() - 1);
            }
            for (int i = common; i < fills.size(); i++) {
                model.addElement(fills.get(i));
            }
        }
    }

    private static boolean sameFill(Fill a, Fill b) {
        if (a == b) {
            return true;
        }
        // A rebuild makes new strategy fill objects, so a match on id, lots and price keeps the
        // entry already shown.
        return a instanceof StrategyFill && b instanceof StrategyFill && a.getId().equals(b.getId())
                && a.getLots() == b.getLots() && a.getPrice().equals(b.getPrice());
    }

    /** The lots of a leg fill not yet taken into a strategy fill. */
    private static class LegLots {
        final Fill fill;
        int remaining;

        LegLots(Fill fill) {
            this.fill = fill;
            this.remaining = fill.getLots();
        }
    }

    /**
     * A strategy fill made from leg fills; it carries the details of the leg fill that completed
     * it.
     */
    private static class StrategyFill extends AbstractFill {

        private final TraderAccount traderAccount;
        private final ExpiryStatus expiryStatus;
        private final long sequence;
        private final long orderHistorySequence;
        private final List<Fill> parts;

        StrategyFill(Fill lastFill, Strategy strategy, int lots, Price price, List<Fill> parts, int number) {
            Order strategyOrder = lastFill.getOrder();
            // The id is the order's PATS id plus the fill's position, so it changes if fills
            // before it change.
            this.fillId = strategyOrder.getOrderInfo().getPATSId() + "_" + number;
            this.order = strategyOrder;
            this.tradable = strategy;
            this.buySell = strategyOrder.getBuySell();
            this.lots = lots;
            this.price = price;
            this.fillType = lastFill.getFillType() != null ? lastFill.getFillType() : FillType.NORMAL;
            this.timeFilled = lastFill.getTimeFilled();
            this.timeHostReceived = lastFill.getTimeHostReceived();
            this.tradeDate = lastFill.getTradeDate();
            this.userName = lastFill.getUserName();
            // 0 when the last leg fill is not an AbstractFill.
            this.openClose = lastFill instanceof AbstractFill ? ((AbstractFill) lastFill).getOpenClose() : 0;
            this.traderAccount = lastFill.getTraderAccount();
            this.expiryStatus = lastFill.getExpiryStatus();
            this.sequence = lastFill.getSequence();
            this.orderHistorySequence = lastFill.getOrderHistorySequence();
            // Held as given, not copied.
            this.parts = parts;
        }

        public TraderAccount getTraderAccount() {
            return traderAccount;
        }

        public ExpiryStatus getExpiryStatus() {
            return expiryStatus;
        }

        public long getSequence() {
            return sequence;
        }

        public long getOrderHistorySequence() {
            return orderHistorySequence;
        }

        public boolean isCompound() {
            return true;
        }

        public boolean isDrillable() {
            return true;
        }

        public int getSubObjectCount() {
            return parts.size();
        }

        public List getSubObjects() {
            return parts;
        }
    }
}

/*
 * Holds the orders resting at one price in arrival order and keeps a running total of their
 * required lots, so getWorkingVolume does not have to sum the list. addOrder, removeOrder and
 * amendOrder each adjust that total alongside the list, and subclasses do the same when they fill
 * orders in match. At most one market price order may rest at a level; it is tracked separately so
 * it can be found and cleared.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.OrderInfo;
import com.peltalor.api.Price;
import com.peltalor.api.demo.DemoOrder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractMarketPriceLevel implements MarketPriceLevel {

    protected Price price;
    /**
     * Running sum adjusted step by step by add, remove, amend and fill; it is never recomputed
     * from the list.
     */
    protected int workingVolume;
    protected List<DemoOrder> orders;
    protected DemoOrder marketPriceOrder;


    public AbstractMarketPriceLevel(Price price) {
        this.price = price;
        // LinkedList keeps insertion order, which is the queue priority used by FIFO matching.
        this.orders = new LinkedList<>();
    }


    @Override
    public Price getPrice() {
        return price;
    }


    @Override
    public void addOrder(DemoOrder order) {
        if (order.isMarketPriceOrder()) {
            // A second market price order is rejected with IllegalArgumentException before
            // anything is added, so the level is left unchanged.
            if (marketPriceOrder != null) {
                throw new IllegalArgumentException("MarketPriceOrder already exists");
            }
            marketPriceOrder = order;
        }
        orders.add(order);
        
        adjustWorkingVolume(order.getRequiredLots());
    }


    @Override
    public void removeOrder(DemoOrder order) {
        orders.remove(order);
        
        adjustWorkingVolume(-order.getRequiredLots());
        if (order == marketPriceOrder) {
            marketPriceOrder = null;
        }
    }


    @Override
    public boolean isEmpty() {
        return orders.isEmpty();
    }


    @Override
    public void amendOrder(DemoOrder order) {
        if (!orders.contains(order)) {
            throw new IllegalArgumentException("Unknown order: " + order);
        }
        // If the amended price differs, the order is dropped from this level and its required lots
        // are subtracted; placing it at the new level is not done here.
        if (!order.getOrderInfo().getPrice().equals(price)) {
            // this is no longer the correct price level
            removeOrder(order);
            return;
        }

        OrderInfo info = order.getOrderInfo();
        // Example: lots 10 against actual lots 6 gives 4, so the order goes to the back of the
        // queue and working volume rises by 4. A zero or negative difference keeps the order's
        // queue position.
        int difference = info.getLots() - info.getActualLots();
        if (difference > 0) {
            // also move to back of queue
            orders.remove(order);
            orders.add(order);
        }
        adjustWorkingVolume(difference);
    }


    @Override
    public List<DemoOrder> getOrders() {
        // Returns the live list, so callers such as FifoMarketPriceLevel.match can remove from it
        // directly; such removals do not change the working volume total.
        return orders;
    }

    public void adjustWorkingVolume(int amount) {
        workingVolume += amount;
    }

    @Override
    public int getWorkingVolume() {
        return workingVolume;
    }

    @Override
    public List<Integer> getWorkingVolumeBreakdown() {
        // One entry per resting order, in queue order, each holding that order's current required
        // lots.
        List<Integer> wvSplit = new ArrayList<>();
        for (DemoOrder ro : orders) {
            wvSplit.add(ro.getRequiredLots());
        }
        return wvSplit;
    }

    @Override
    public DemoOrder getMarketPriceOrder() {
        return marketPriceOrder;
    }
}

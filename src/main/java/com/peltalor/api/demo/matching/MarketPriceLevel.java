/*
 * Contract for the queue of resting orders at one price, used by the matching behaviours to add,
 * amend, remove and fill orders and to report working volume.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;
import com.peltalor.api.demo.DemoOrder;

import java.util.List;

public interface MarketPriceLevel {

    public List<DemoOrder> getOrders();


    public Price getPrice();


    public int getWorkingVolume();


    public List<Integer> getWorkingVolumeBreakdown();


    public void removeOrder(DemoOrder order);


    public void addOrder(DemoOrder order);


    public boolean isEmpty();


    public void amendOrder(DemoOrder order);


    public int match(DemoOrder order);


    public DemoOrder getMarketPriceOrder();

}

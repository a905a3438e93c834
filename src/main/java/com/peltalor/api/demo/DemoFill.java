/*
 * Builds a fill for a demo order: the constructor copies the order's tradable, side, user and
 * trader account, stamps both times with the current time, and gives the fill an ID made from the
 * exchange order ID and a shared counter; the leg constructor then swaps in a strategy leg's
 * tradable and side.
 */
package com.peltalor.api.demo;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.Order;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.Price;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractFill;

import java.util.ArrayList;
import java.util.Date;

/**
 * Demo implementation of {@link Fill}.
 *
 */
public class DemoFill extends AbstractFill {

    /**
     * Shared by all fills and incremented once per construction, so an order whose exchange ID is
     * X gets X_10000, then X_10001, and so on.
     */
    private static int fillCounter = 10000;

    private TraderAccount account;

    public DemoFill(Order order, int lots, Price price) {

        OrderInfo info = order.getOrderInfo();
        
        // Scalar values, note that the *some* info from the order is actually
        // copied into the fill.

        this.order = order;
        this.tradable = order.getTradable();
        this.buySell = order.getBuySell();
        this.lots = lots;
        this.userName = info.getUser();
        this.price = price;
        this.fillId = info.getExchangeOrderId() + "_" + fillCounter++;
        this.timeFilled = new Date();
        this.timeHostReceived = new Date();
        this.fillType = FillType.NORMAL;
        this.account = info.getTraderAccount();
    }

    public DemoFill(Order order, int lots, Price price, int legNum) {
        this(order, lots, price);
        // For a strategy order, report the fill against the given leg's
        // tradable and side instead of the strategy itself.
        if (this.tradable.getType() == Tradable.Type.STRATEGY) {
            Strategy strategy = (Strategy)this.tradable;

            StrategyLeg leg = strategy.getLeg(legNum);
            // An unknown leg number leaves the fill against the strategy itself.
            if (leg != null) {  
                this.tradable = leg.getTradable();
                this.buySell = leg.getBuySell();
            }
        }
    }

    /**
     * Rebuilds from order, lots and price, so the copy gets a new ID and new timestamps, and it
     * takes the order's own tradable and side even when this fill was for a leg.
     */
    public Fill clone() {
        return new DemoFill(order, lots, price);
    }

    public int getSubObjectCount() {
        return 0;
    }

    public ArrayList getSubObjects() {
        return null;
    }
    
    @Override
    public TraderAccount getTraderAccount() {
        return account;
    }
    
    public boolean isCompound() {
        return false;
    }
    
    public boolean isDrillable() {
        return false;
    }

    // Stubs to satisfy the interface

    @Override public ExpiryStatus getExpiryStatus() { return null; }
	public long getSequence() { return 0; }
	public long getOrderHistorySequence() { return 0; }
}

package com.peltalor.api.demo;

import com.peltalor.api.BuySell;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.JOrder;
import com.peltalor.api.japi.JSession;

import java.util.AbstractList;

/**
 * A concrete implementation of the {@link Order} interface.
 * 
 */
public class DemoOrder extends JOrder {

    /**
     * Lots filled but not yet applied to the order info; updateState() applies them and resets
     * this to zero.
     */
    private int pendingFillVolume; // Prior to publishing fills
    private String killReason;
    private boolean marketPriceOrder;

    public DemoOrder(JSession session, OrderSpecification spec, boolean marketPriceOrder) {
        super(session, spec, spec.getEnforcedOrderId());
        // Set before setOrderInformation, which depends on the market-price flag assigned next.
        setSynchronous(true);
        this.marketPriceOrder = marketPriceOrder;

        DemoOrderInfo info = new DemoOrderInfo(spec);
        info.setOrderState(2);

        setOrderInformation(info);
    }

    public boolean isChecked() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isManaged() {
        return false;
    }

    /**
     * Only orders with a trader account count towards positions, so market price orders count only
     * if their info has an account.
     */
    public boolean shouldBeAddedToPosition() {
        OrderInfo info = getOrderInfo();
        return info != null && info.getTraderAccount() != null;
    }

    public int getSubObjectCount() {
        return 0;
    }

    public AbstractList<Order> getSubObjects() {
        return null;
    }

    public boolean isCompound() {
        return false;
    }
    
    public boolean isDrillable() {
        return false;
    }
    
    protected DemoSession getSession() {
        return (DemoSession)session;
    }
    
    // Set from the connection thread and from the Swing thread (the copies the session sends back
    // to itself); one at a time, so a stale copy cannot overwrite a newer info.
    public synchronized void setOrderInformation(OrderInfo  orderInfo) {
        // A market price order keeps only its latest info as history
        if (isMarketPriceOrder()) {
            this.orderInfo = orderInfo;
            clearHistory();
            addOrderHistoryRecord(orderInfo);
        } else {
            super.setOrderInformation(orderInfo);
        }
    }

    public void fill(int lots, Price price) {
        // Collect the lots as pending; reject fills beyond the order's lots.
        OrderInfo info = getOrderInfo();

        // Overfill check counts lots already filled plus pending, e.g. 10 lots, 6 filled, 3
        // pending: a fill of 1 is accepted, a fill of 2 throws.
        if ((pendingFillVolume + lots + info.getFilledLots()) <= info.getLots()) {
            // Market price orders only collect the pending volume and send no fill notifications.
            if (!isMarketPriceOrder()) {
                DemoFill fill = new DemoFill(this, lots, price);
                session.notifyFillMonitors(fill);
            } 
            pendingFillVolume += lots;
        } else {
            throw new IllegalArgumentException("Order overfilled: " + toString());
        }
    }

    public int getRequiredLots() {
        OrderInfo info = getOrderInfo();
        return info.getLots() - info.getFilledLots() - pendingFillVolume;
    }

    // Takes the pending fill volume and applies it to the order
    public void updateState() {

        OrderInfo oldInfo = getOrderInfo();
        DemoOrderInfo newInfo = new DemoOrderInfo(oldInfo);
        
        // In state 9, lots shrink to what was filled and pending volume is discarded: state 6 if
        // anything was filled, else 5.
        if (oldInfo.getOrderState() == 9) {
            newInfo.setLots(oldInfo.getFilledLots());
            newInfo.setActualLots(oldInfo.getFilledLots());
            newInfo.setOrderState(newInfo.getLots() > 0?
                                    6:5);
        } else {
            newInfo.setActualLots(oldInfo.getLots());
            
            // Pending lots are added here; e.g. 4 already filled plus 3 pending gives 7 of 10
            // lots, so state 7.
            int filledLots = pendingFillVolume + oldInfo.getFilledLots();
            newInfo.setFilledLots(filledLots);
            
            if (filledLots == 0) {
                newInfo.setOrderState(3);
            } else if (filledLots == oldInfo.getLots()) {
                // Fully filled with cancelled lots gives state 6 rather than 8.
                if (oldInfo.getCancelledLots() > 0) {
                    newInfo.setOrderState(6);
                } else {
                    newInfo.setOrderState(8);
                }
            } else if (filledLots < oldInfo.getLots()) {
                newInfo.setOrderState(7);
            }
        }

        // Clear the pending fill volume so as not to double-apply it
        pendingFillVolume = 0;
        setOrderInformation(newInfo);
        
        // A kill is applied after the fills, as a second history record, so the lots still cut
        // down to the filled count and state is 6 or 4.
        if (killReason != null) {
            newInfo = new DemoOrderInfo(newInfo);

            newInfo.setActualLots(newInfo.getFilledLots());
            newInfo.setLots(newInfo.getFilledLots());
            newInfo.setReason(killReason);
            newInfo.setOrderState(newInfo.getLots() > 0?
                                    6:4);
            setOrderInformation(newInfo);
            killReason = null;
        } 
    }

    public void kill(String reason) {
        this.killReason = reason;
    }

    public boolean isMarketPriceOrder() {
        return marketPriceOrder;
    }

    // Use this to produce a *fake* order from a single instrument so that we can
    // leverage our existing object structures to draw the matrices without modification
    static public DemoOrder createMarketPriceOrder(Tradable tradable,Price price,int lots,BuySell side) {
        Exchange e = tradable.getExchange();

        // Order type 2 of the tradable's exchange is used for every market price order.
        OrderType orderType = e.getOrderType(2);
        OrderSpecification spec = new OrderSpecification(side, tradable, null, orderType, 
                                                         price, null, lots, false, 
                                                         0,
                                                         null, null);

        // The session is null here, so this order must not reach code that uses the session, such
        // as the fill notification, which this order skips.
        return new DemoOrder(null, spec, true); 
    }

	@Override
	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}
}

/*
 * Combines two order legs into one one-cancels-other OrderInfo. Most fields are copied from the
 * first leg, while filled lots are summed, price2 comes from the second leg and the state is
 * derived from both legs' states. The completed flag is supplied by the caller and not derived
 * from the legs, and the setters let callers overwrite fields as later updates arrive.
 */
package com.peltalor.api.japi;

import com.peltalor.api.InactiveType;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.Price;
import com.peltalor.api.TraderAccount;

public class OCOOrderInfo extends OrderInfo {
    
    /**
     * Set only by the constructor and setCompletedState; isCompleted returns it directly.
     */
    boolean isCompleted;
    private OrderInfo info1;
    private OrderInfo info2;
    /**
     * When true, working lots are not copied from the first leg.
     */
    private boolean splitVolume = false; 
    /**
     * Each combined order gets its own OCOOrderType, which create assigns as the order type.
     */
    private OCOOrderType ocoOrderType = new OCOOrderType();
    
    /**
     * 
     * @param info1
     * @param info2
     * @param ocoOrderId
     */
    public OCOOrderInfo(OrderInfo info1, OrderInfo info2, String ocoOrderId, boolean isCompleted, boolean split) {
        this.isCompleted = isCompleted;
        this.info1 = info1;
        this.info2 = info2;
        this.splitVolume = split;
        // Fields are filled from the legs after the leg references are stored, so the getters
        // return the same legs used to build them.
        create(info1, info2, ocoOrderId);
    }
    
    /**
     * @param info1
     * @param info2
     * @param ocoOrderId
     */
    private void create(OrderInfo info1, OrderInfo info2, String ocoOrderId) {
        icebergAttributes = info1.getIcebergAttributes();        
        // The combined state depends on both legs; see calcOrderState.
        orderState = calcOrderState(info1.getOrderState(), info2.getOrderState());
        timeSent = info1.getTimeSent();
        timeHostReceived = info1.getTimeHostReceived();
        timeExchangeReceived = info1.getTimeExchangeReceived();
        timeExchangeAck = info1.getTimeExchangeAck();
        index = info1.getIndex();
        // Filled lots add both legs: 3 filled on one and 2 on the other give 5.
        filledLots = info1.getFilledLots() + info2.getFilledLots();
        // With split volume, workingLots is not set here, so getWorkingLots returns whatever the
        // field already held.
        if (!splitVolume) {
            workingLots = info1.getWorkingLots();
        }
        patsId = ocoOrderId;
        reason = info1.getReason();
        averagePrice = info1.getAveragePrice(false);
        sequence = info1.getSequence();
        gtd = info1.getGTD();
        user = info1.getUser();
        ticksOffMarket = info1.getTicksOffMarket();
        startTime = info1.getStartTime();
        syomsTriggerTime = info1.getSyomsTriggerTime();
        exchangeOrderId = info1.getExchangeOrderId();
        substate = info1.getSyomsOrderSubState();
        syomsPriority = info1.getSyomsPriority();
        triggered = info1.isTriggered();
        extraOrderFields = info1.getExtraOrderFields();
        icebergAttributes = info1.getIcebergAttributes();
        lots = info1.getLots();
        traderAccount = info1.getTraderAccount();
        price = info1.getPrice();
        // price comes from the first leg and price2 from the second, so each price stays tied to
        // its leg.
        price2 = info2.getPrice();
        openClose = info1.getOpenClose();
        reference = info1.getReference();
        bigReference = info1.getBigReference();
        orderType = ocoOrderType;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isCompleted() {
        return isCompleted;
    }
    
    /**
     * @param isCompleted
     */
    public void setCompletedState(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
    
    /**
     * @param state
     */
    public void setOrderState(int state) {
        orderState = state;
    }
    
    /**
     * @param lots
     */
    public void setLots(int lots) {
        this.lots = lots;
    }
    
    /**
     * @param filledlots
     */
    public void setFilledLots(int filledlots) {
        this.filledLots = filledlots;
    }
    
    /**
     * @param price
     */
    public void setPrice(Price price) {
        this.price = price;
    }
    
    /**
     * @param price2
     */
    public void setPrice2(Price price2) {
        this.price2 = price2;
    }
   
    /**
     * @param i
     */
    public void setAmendableFields(int i) {
        this.amendableFields = i;
    }
    
    /**
     * @return secondary OrderInfo
     */
    public OrderInfo getOrder2Info() {
        return info2;
    }
    
    /**
     * @return primary OrderInfo
     */
    public OrderInfo getOrder1Info() {
        return info1;
    }
    
    /** {@inheritDoc} */
    @Override public int getWorkingLots() {
        // Returns the stored field rather than any figure computed by the superclass.
        return this.workingLots;
    }
    
    /**
     * @param traderAccount
     */
    public void setTraderAccount(TraderAccount traderAccount) {
        this.traderAccount = traderAccount;
    }
    
    /**
     * @param reference
     */
    public void setReference(String reference) {
        this.reference = reference;
    }
    
    /**
     * @param reference
     */
    public void setBigReference(String reference) {
        this.bigReference = reference;
    }
    
    /**
     * @param order1State
     * @param order2state
     * @return resulting order state
     */
    public int calcOrderState(int order1State, int order2state) {
        // Defaults to the first leg's state and checks the rules in order, so the first match
        // wins: 8 or 7 on either leg wins when the other leg is completed, a 2 or 3 on either leg
        // follows, and 5 with 6 or 6 with 6 give 6. For example, 5 and 6 give 6, while 4 and 4
        // match nothing and return 4.
        int state = order1State;
        
        if (order1State == 8 && OrderInfo.isCompleted(order2state)) {
            state = 8;
        }
        else if (order1State == 7 && OrderInfo.isCompleted(order2state)) {
            state = 7;
        }
        else if (order2state == 8 && OrderInfo.isCompleted(order1State)) {
            state = 8;
        }
        else if (order2state == 7 && OrderInfo.isCompleted(order1State)) {
            state = 7;
        }
        else if (order2state == 8 && order1State == 9) {
            state = 8;
        }
        else if (order1State == 2 || order2state == 2) {
            state = 2;
        }
        else if (order1State == 3 || order2state == 3) {
            state = 3;
        }
        else if (order1State == 5 && order2state == 6) {
            state = 6;
        }
        else if (order1State == 6 && order2state == 6) {
            state = 6;
        }

        return state;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean canDeactivate(InactiveType type) {
        // A combined order always refuses deactivation, whatever the inactive type.
        return false;
    }

    /**
     * @return true if this order is going to be split into two orders, false otherwise
     */
    public boolean isSplitVolume() {
        return splitVolume;
    }
}

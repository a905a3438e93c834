package com.peltalor.api;

import java.util.Date;
import java.util.List;

/**
 * The state of an order at one moment. An order keeps one of these for each update it has had;
 * subclasses fill the fields from a host message, a new order specification or an earlier record.
 * <p>
 * Order states:
 * <table summary="order states">
 * <tr><td>1</td><td>queued</td><td>11</td><td>unconfirmed filled</td></tr>
 * <tr><td>2</td><td>sent</td><td>12</td><td>unconfirmed part filled</td></tr>
 * <tr><td>3</td><td>working</td><td>13</td><td>held</td></tr>
 * <tr><td>4</td><td>rejected</td><td>14</td><td>cancel held</td></tr>
 * <tr><td>5</td><td>cancelled</td><td>15</td><td>inactive on this client</td></tr>
 * <tr><td>6</td><td>balance cancelled</td><td>16</td><td>cancelled on this client</td></tr>
 * <tr><td>7</td><td>part filled</td><td>17</td><td>part rejected</td></tr>
 * <tr><td>8</td><td>filled</td><td>18</td><td>parked</td></tr>
 * <tr><td>9</td><td>cancel pending</td><td>19</td><td>cancelled parked</td></tr>
 * <tr><td>10</td><td>amend pending</td><td>24</td><td>cancelled (another code)</td></tr>
 * <tr><td>25</td><td>inactive on the host</td><td>26</td><td>rejected, reported as submitted</td></tr>
 * </table>
 */
public abstract class OrderInfo implements OrderHistoryRecord, Cloneable {

    protected String patsId;
    protected String exchangeOrderId;
    /**
     * One of the state codes in the table. Codes 20 to 23 pass none of the state checks here.
     */
    protected int orderState;
    protected int previousOrderState;
    protected int substate;
    protected long sequence;
    protected int index;
    /** Position of the record in the host's history of the order; -1 when not known. */
    protected int orderHistoryPos = -1;
    /** Number of the update, counted by this API, that made the record; -1 when not known. */
    protected int apiIndex = -1;
    protected OrderType orderType;
    protected TraderAccount traderAccount;
    protected String user;
    protected int lots;
    protected int filledLots;
    protected int actualLots;
    protected int amountRequested;
    protected int cancelledLots;
    /** Lots explicitly set as working; -1 means they are worked out from lots and fills. */
    protected int workingLots = -1;
    protected Price price;
    protected Price price2;
    protected double averagePrice;
    /**
     * Starts true, so the average price is returned unless a subclass marks it as not meaningful.
     */
    protected boolean averagePriceValid = true;
    protected int openClose;
    protected Date gtd;
    protected Date startTime;
    protected Integer ticksOffMarket;
    protected boolean triggered;
    protected Date syomsTriggerTime;
    protected int syomsPriority = -1;
    protected String reason;
    protected String reference;
    protected String bigReference;
    protected String accountRefOne;
    protected String accountRefTwo;
    protected String esaReference;
    protected String executionID;
    protected String orderRoute;
    protected int updateAction;
    /**
     * Holds the char 0 until a subclass sets it.
     */
    protected char subOrderIdentifier;
    protected Date timeSent;
    protected Date timeHostReceived;
    protected Date timeExchangeReceived;
    protected Date timeExchangeAck;
    protected List<ExtraOrderField> extraOrderFields;
    protected IcebergAttributes icebergAttributes;
    protected List<AlgoValue> algoValues;
    protected AssetAllocationInfo assetAllocationInfo;
    /** Bit mask of the fields that may be amended: -1 for all, 0 for none. */
    protected int amendableFields = -1;
    /**
     * Private, unlike the other fields, so subclasses set it through the protected setter.
     */
    private String clientOrderId;
    private String timeInForce;

    /**
     * Leaves amendableFields at -1, so every field may be amended.
     */
    protected OrderInfo() {
    }

    /**
     * @param amendableFields the fields that may be amended: -1 for all, 0 for none
     */
    protected OrderInfo(int amendableFields) {
        this.amendableFields = amendableFields;
    }

    // ---------------------------------------------------------------- state

    /**
     * @param orderState an order state
     * @return true if an order in that state is finished: rejected, cancelled, filled or
     *         similar
     */
    public static boolean isCompleted(int orderState) {
        // Unconfirmed filled (11) counts as finished, but unconfirmed part filled (12) does not.
        // Cancel held (14) and part rejected (17) are final.
        switch (orderState) {
        case 4:
        case 5:
        case 6:
        case 8:
        case 11:
        case 14:
        case 16:
        case 17:
        case 19:
        case 24:
        case 26:
            return true;
        default:
            return false;
        }
    }

    public int getOrderState() {
        return orderState;
    }

    public boolean isCompleted() {
        return isCompleted(orderState);
    }

    /**
     * @return true if the order is in the market (or held on the host) with nothing filled
     */
    public boolean isWorking() {
        // Held (13) and parked (18) count as working. Part filled orders do not, though they still
        // have lots in the market.
        return orderState == 3 || orderState == 13 || orderState == 18;
    }

    public boolean isPartFilled() {
        return orderState == 7 || orderState == 12;
    }

    public boolean isFilled() {
        // State 11 counts even though it is unconfirmed, matching isCompleted.
        return orderState == 8 || orderState == 11;
    }

    /**
     * @return true if the order is waiting for the host: queued, sent, or with a cancel or amend
     *         in flight
     */
    public boolean isPending() {
        // The inactive states 15 and 25 are not pending.
        return orderState == 1 || orderState == 2 || orderState == 9 || orderState == 10;
    }

    /**
     * @return true for cancelled orders, balance cancelled (part filled) ones included
     */
    public boolean isCancelled() {
        // Rejected states are not cancelled; part rejected (17) is only rejected.
        return orderState == 5 || orderState == 6 || orderState == 14 || orderState == 16
                || orderState == 19 || orderState == 24;
    }

    public boolean isRejected() {
        return orderState == 4 || orderState == 17 || orderState == 26;
    }

    public boolean isInactive() {
        return isLocalInactive() || isRemoteInactive();
    }

    /**
     * @return true if the order is held inactive on this client only
     */
    public boolean isLocalInactive() {
        return orderState == 15;
    }

    /**
     * @return true if the order is held inactive on the host
     */
    public boolean isRemoteInactive() {
        return orderState == 25;
    }

    public boolean isTriggered() {
        return triggered;
    }

    /**
     * @return true if the order may be amended: some fields are amendable, and it is neither
     *         finished nor being cancelled
     */
    public boolean canAmend() {
        // Cancel pending (9) blocks amending, but amend pending (10) does not, so another
        // amendment can follow. Inactive orders may be amended.
        return amendableFields != 0 && !isCompleted() && orderState != 9;
    }

    /**
     * @return true if the order is neither finished nor already being cancelled
     */
    public boolean canCancel() {
        // An inactive order can still be cancelled, because 15 and 25 are not completed.
        return !isCompleted() && orderState != 9;
    }

    /**
     * @return true if the order is held inactive on this client and so can be sent on
     */
    public boolean canActivate() {
        // An order held inactive on the host (25) does not pass this test.
        return isLocalInactive();
    }

    /**
     * An order can be deactivated while it is live and not being cancelled. Host deactivation
     * also needs the host to know the order, so a queued order can only be deactivated locally.
     *
     * @param type where the order is to be held, or null for either
     * @return true if the order can be deactivated that way
     */
    public boolean canDeactivate(InactiveType type) {
        // An order already inactive in either way cannot be deactivated again, not even to move
        // between local and host.
        if (isCompleted() || isInactive() || orderState == 9) {
            return false;
        }
        // Null or LOCAL_INACTIVE accepts any live state. REMOTE_INACTIVE refuses only queued (1);
        // sent (2) passes.
        return type != InactiveType.REMOTE_INACTIVE || orderState != 1;
    }

    // ---------------------------------------------------------------- history record

    @Override
    public int stasIndex() {
        // Returns the host history position, which is -1 until a subclass sets it.
        return orderHistoryPos;
    }

    @Override
    public int apiIndex() {
        return apiIndex;
    }

    public void setApiIndex(int apiIndex) {
        this.apiIndex = apiIndex;
    }

    // ---------------------------------------------------------------- lots and prices

    public int getLots() {
        return lots;
    }

    public int getFilledLots() {
        return filledLots;
    }

    public int getActualLots() {
        return actualLots;
    }

    public int getAmountRequested() {
        return amountRequested;
    }

    public int getCancelledLots() {
        return cancelledLots;
    }

    /**
     * The working lots of a broker intervention order are those its sub-orders have in the
     * market, which only the order can work out; until they are set they are given as -1.
     *
     * @return the lots set with {@link #setWorkingLots(int)}; or else -1 for a broker
     *         intervention order, and the unfilled lots of any other order that is not finished
     *         (0 once finished)
     */
    public int getWorkingLots() {
        // A set value of 0 or more wins over every rule below, even on a finished order.
        if (workingLots >= 0) {
            return workingLots;
        }
        if (orderType != null && orderType.isBrokerIntervention()) {
            return -1;
        }
        // A finished order has nothing working, whatever its lots and fills say.
        if (isCompleted()) {
            return 0;
        }
        // Never negative: 10 lots with 3 filled gives 7, and 10 with 12 filled gives 0.
        return Math.max(lots - filledLots, 0);
    }

    /**
     * Any negative value goes back to working the lots out.
     */
    public void setWorkingLots(int workingLots) {
        this.workingLots = workingLots;
    }

    public Price getPrice() {
        return price;
    }

    public Price getPrice2() {
        return price2;
    }

    /**
     * @param validOnly true to get 0 when the host's average price is not meaningful (as for most
     *            strategies)
     * @return the average fill price
     */
    public double getAveragePrice(boolean validOnly) {
        if (validOnly && !averagePriceValid) {
            return 0.0;
        }
        return averagePrice;
    }

    // ---------------------------------------------------------------- order details

    public String getPATSId() {
        return patsId;
    }

    public String getExchangeOrderId() {
        return exchangeOrderId;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public TraderAccount getTraderAccount() {
        return traderAccount;
    }

    public String getUser() {
        return user;
    }

    public int getOpenClose() {
        return openClose;
    }

    public Date getGTD() {
        return gtd;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Integer getTicksOffMarket() {
        return ticksOffMarket;
    }

    public Date getSyomsTriggerTime() {
        return syomsTriggerTime;
    }

    /**
     * @return the priority of a host synthetic order, or -1 when none was given
     */
    public int getSyomsPriority() {
        return syomsPriority;
    }

    public int getSyomsOrderSubState() {
        return substate;
    }

    public long getSequence() {
        return sequence;
    }

    public int getIndex() {
        return index;
    }

    public String getReason() {
        return reason;
    }

    public String getReference() {
        return reference;
    }

    public String getBigReference() {
        return bigReference;
    }

    public String getAccountRefOne() {
        return accountRefOne;
    }

    public String getAccountRefTwo() {
        return accountRefTwo;
    }

    public String getESAReference() {
        return esaReference;
    }

    public String getExecutionID() {
        return executionID;
    }

    public int getUpdateAction() {
        return updateAction;
    }

    /**
     * @return the identifier of the order among its parent's sub-orders (e.g. its profit level)
     */
    public char getSubOrderIdentifier() {
        return subOrderIdentifier;
    }

    protected void setSubOrderIdentifier(char subOrderIdentifier) {
        this.subOrderIdentifier = subOrderIdentifier;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    protected void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public String getTimeInForce() {
        return timeInForce;
    }

    protected void setTimeInForce(String timeInForce) {
        this.timeInForce = timeInForce;
    }

    public Date getTimeSent() {
        return timeSent;
    }

    public Date getTimeHostReceived() {
        return timeHostReceived;
    }

    public Date getTimeExchangeReceived() {
        return timeExchangeReceived;
    }

    public Date getTimeExchangeAck() {
        return timeExchangeAck;
    }

    /**
     * @return the time of this record: when the host received it, or else when it was sent
     */
    public Date getTime() {
        // Null when neither time is set.
        return timeHostReceived != null ? timeHostReceived : timeSent;
    }

    public List<ExtraOrderField> getExtraOrderFields() {
        return extraOrderFields;
    }

    public IcebergAttributes getIcebergAttributes() {
        return icebergAttributes;
    }

    public List<AlgoValue> getAlgoValues() {
        return algoValues;
    }

    public AssetAllocationInfo getAssetAllocationInfo() {
        return assetAllocationInfo;
    }

    /**
     * @return the bit mask of the fields that may be amended: -1 for all, 0 for none
     */
    public int getAmendableFields() {
        return amendableFields;
    }

    /**
     * @return lots, fills and prices in one line, e.g. "10 @ 101.5 (3 filled)"
     */
    public String getShortDescription() {
        // With no price this writes "-", so 5 lots unpriced and unfilled gives "5 @ -".
        StringBuilder sb = new StringBuilder();
        sb.append(lots).append(" @ ");
        sb.append(price == null ? "-" : price.getStringValue());
        if (price2 != null) {
            sb.append(" / ").append(price2.getStringValue());
        }
        if (filledLots > 0) {
            sb.append(" (").append(filledLots).append(" filled)");
        }
        return sb.toString();
    }
}

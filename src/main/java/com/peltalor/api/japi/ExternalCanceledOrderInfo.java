package com.peltalor.api.japi;

import com.peltalor.api.OrderInfo;

/**
 * A representation of a canceled order where the canceled state has been recieved from an independant source such as the exchange. Specialised into balance canceled and canceled.
 *
 */
public class ExternalCanceledOrderInfo extends OrderInfo
{

    /**
     * Constructor. Create an equivalent external cancel order info from the supplied order info and set the reason and state.
     *
     * @param oi the OrderInfo to transform.
     * @param previousOi the previous OrderInfo of the order.
     */
    public ExternalCanceledOrderInfo(OrderInfo oi, OrderInfo previousOi) 
    {
        // Fields are copied one by one from the incoming info; only the state, reason and API
        // index differ from it.
        gtd = oi.getGTD();
        filledLots = oi.getFilledLots();
        actualLots = oi.getActualLots();
        amountRequested = oi.getAmountRequested();
        lots = oi.getLots();
        cancelledLots = oi.getCancelledLots();
        openClose = oi.getOpenClose();
        patsId = oi.getPATSId();
        exchangeOrderId = oi.getExchangeOrderId();
        esaReference = oi.getESAReference();
        executionID = oi.getExecutionID();
        startTime = oi.getStartTime();
        price = oi.getPrice();
        price2 = oi.getPrice2();
        averagePrice = oi.getAveragePrice(false);
        reference = oi.getReference();
        traderAccount = oi.getTraderAccount();
        user = oi.getUser();
        syomsPriority = oi.getSyomsPriority();
        syomsTriggerTime = oi.getSyomsTriggerTime();
        // The state is worked out from the incoming and previous info; it is set after price and
        // lots are copied.
        orderState = oi.getOrderState();
        setOrderState(oi, previousOi);
        orderType = oi.getOrderType();
        icebergAttributes = oi.getIcebergAttributes();
        extraOrderFields = oi.getExtraOrderFields();
        sequence = oi.getSequence();
        openClose = oi.getOpenClose();
        timeSent = oi.getTimeSent();
        timeHostReceived = oi.getTimeHostReceived();
        timeExchangeReceived = oi.getTimeExchangeReceived();
        timeExchangeAck = oi.getTimeExchangeAck();
        triggered = oi.isTriggered();
        accountRefOne = oi.getAccountRefOne();
        accountRefTwo = oi.getAccountRefTwo();
        updateAction = oi.getUpdateAction();
        ticksOffMarket = oi.getTicksOffMarket();
        orderHistoryPos = oi.stasIndex();
        // The API index is one past the incoming info's index.
        apiIndex = oi.apiIndex()+1;
    }

    protected void setOrderState(OrderInfo oi, OrderInfo previousOi) 
    {

        // state 10: decided by the previous state of the order
        if (oi.getOrderState() == 10)
        {
            // For state 10 the previous info decides: working becomes cancelled, part filled
            // becomes balance cancelled, otherwise the state is left unchanged.
            if (previousOi.isWorking())
            {
                setCancelledState();
            }
            else if (previousOi.isPartFilled())
            {
                setBalanceCancelledState();
            }
            return;
        }

        // Pending orders are treated like working ones and become fully cancelled.
        if (oi.isWorking() || oi.isPending())
        {
            setCancelledState();
        }
        else if (oi.isPartFilled())
        {
            setBalanceCancelledState();
        }
    }

    /**
     * Forces the state of the order to balance cancelled, and sets the internal
     * reason.
     */
    protected void setBalanceCancelledState()
    {
        // Balance cancelled is state 6, cancelled is state 5.
        orderState = 6;

        reason = "The order has been balance cancelled due to an end of session on the exchange.";
    }

    /**
     * Forces the state of the order to cancelled, and sets the internal reason.
     */
    protected void setCancelledState()
    {
        orderState = 5;

        reason = "The order has been cancelled due to an end of session on the exchange.";
    }

}

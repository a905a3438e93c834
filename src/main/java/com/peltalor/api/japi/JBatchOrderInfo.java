/*
 * Acts as the aggregate order info for a batch. The constructor copies the source info's fields
 * once and sets the completion flag from the caller's value. isCompleted therefore reflects the
 * whole batch, while every other value is the source's value at the time of copying.
 */
package com.peltalor.api.japi;

import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.OrderInfo;

public class JBatchOrderInfo extends OrderInfo {

  boolean isCompleted;
  IcebergAttributes icebergAttributes;

  public JBatchOrderInfo(OrderInfo info, boolean isCompleted) {
    this.isCompleted = isCompleted;
    copy(info);
  }
  
  @Override
  public boolean isCompleted() {
    return this.isCompleted;
  }

  /**
   * Copies field by field. The average price is read with getAveragePrice(false). Amendable fields
   * are not copied, and later changes to the source are not seen.
   */
  private void copy(OrderInfo oi) {
    this.icebergAttributes = oi.getIcebergAttributes();
    this.orderState = oi.getOrderState();
    this.timeSent = oi.getTimeSent();
    this.timeHostReceived = oi.getTimeHostReceived();
    this.timeExchangeReceived = oi.getTimeExchangeReceived();
    this.timeExchangeAck = oi.getTimeExchangeAck();
    this.index = oi.getIndex();
    this.filledLots = oi.getFilledLots();
    this.patsId = oi.getPATSId();
    this.reason = oi.getReason();
    this.averagePrice = oi.getAveragePrice(false);
    this.sequence = oi.getSequence();
    this.gtd = oi.getGTD();
    this.user = oi.getUser();
    this.ticksOffMarket = oi.getTicksOffMarket();
    this.startTime = oi.getStartTime();
    this.syomsTriggerTime = oi.getSyomsTriggerTime();
    this.exchangeOrderId = oi.getExchangeOrderId();
    this.substate = oi.getSyomsOrderSubState();
    this.syomsPriority = oi.getSyomsPriority();
    this.orderType = oi.getOrderType();
    this.triggered = oi.isTriggered();
    this.extraOrderFields = oi.getExtraOrderFields();
    this.icebergAttributes = oi.getIcebergAttributes();
    this.lots = oi.getLots();
    this.traderAccount = oi.getTraderAccount();
    this.price = oi.getPrice();
    this.price2 = oi.getPrice2();
    this.openClose = oi.getOpenClose();
    this.reference = oi.getReference();
  }
  
  /**
   * Lets the owning batch set amendable fields after the copy, for example 0 for synthetic
   * tradables.
   */
  public void setAmendableFields(int i) {
    this.amendableFields = i;
  }
}

/*
 * Builds the order snapshots the demo session reports, extending OrderInfo by setting its fields
 * directly. One constructor turns a new order specification into a first snapshot with no fills,
 * and the exchange order ID equals the enforced ID. Another copies an existing order and places
 * the copy one step later in sequence and history. The third copies the order the same way and
 * then applies an amendment. Protected setters let code in this package change state, lots and
 * reason on a snapshot.
 */
package com.peltalor.api.demo;

import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;

import java.util.Date;

public class DemoOrderInfo extends OrderInfo {

  public DemoOrderInfo(OrderSpecification spec) { // New Order.
    patsId = spec.getEnforcedOrderId();
    lots = spec.getLots();
    traderAccount = spec.getTraderAccount();
    // All three timestamps are set to the same instant.
    Date now = new Date();
    timeExchangeAck = now;
    timeExchangeReceived = now;
    timeHostReceived = now;
    user = spec.getUser();
    orderType = spec.getOrderType();
    gtd = spec.getGoodTillDate();
    syomsTriggerTime = spec.getSyomsTriggerTime();
    syomsPriority = spec.getSyomsPriority();
    filledLots = 0;
    averagePrice = 0.0;
    exchangeOrderId = spec.getEnforcedOrderId();
    reference = spec.getReference();
    extraOrderFields = spec.getExtraOrderFields();
    price = spec.getPrice();
    price2 = spec.getPrice2();
    // Each snapshot of an order comes after the one it is built from, in sequence and in the
    // order's history (a new order's first snapshot follows the queued record the order starts
    // with), so an older snapshot sent back to the session is dropped as stale.
    sequence = 1;
    orderHistoryPos = 2;
  }

  public DemoOrderInfo(OrderInfo info) { // Existing Order.
    patsId = info.getPATSId();
    lots = info.getLots();
    traderAccount = info.getTraderAccount();
    Date now = new Date();
    timeExchangeAck = now;
    timeExchangeReceived = now;
    timeHostReceived = now;
    user = info.getUser();
    orderType = info.getOrderType();
    gtd = info.getGTD();
    syomsTriggerTime = info.getSyomsTriggerTime();
    syomsPriority = info.getSyomsPriority();
    orderState = info.getOrderState();
    substate = info.getSyomsOrderSubState();
    sequence = info.getSequence() + 1;
    // The copy takes the next history slot after the source's current index.
    orderHistoryPos = info.stasIndex() + 1;
    filledLots = info.getFilledLots();
    averagePrice = info.getAveragePrice(false);
    exchangeOrderId = info.getExchangeOrderId();
    reason = info.getReason();
    reference = info.getReference();
    actualLots = info.getActualLots();
    accountRefOne = info.getAccountRefOne();
    accountRefTwo = info.getAccountRefTwo();
    extraOrderFields = info.getExtraOrderFields();
    subOrderIdentifier = info.getSubOrderIdentifier();
    icebergAttributes = info.getIcebergAttributes();
    algoValues = info.getAlgoValues();
    price = info.getPrice();
    price2 = info.getPrice2();
  }

  /**
   * In the amendment, a null field or a -1 number means that field is left unchanged.
   */
  public DemoOrderInfo(OrderInfo info, OrderAmendment amendment) { // Amendment Order.
    this(info);
    Date now = new Date();
    timeExchangeAck = now;
    timeExchangeReceived = now;
    timeHostReceived = now;

    if (amendment.getTraderAccount() != null) {
      traderAccount = amendment.getTraderAccount();
    }

    if (amendment.getPrice() != null) {
      price = amendment.getPrice();
    }

    if (amendment.getPrice2() != null) {
      price2 = amendment.getPrice2();
    }

    // Price3 is applied after price, so it wins when both are given.
    if (amendment.getPrice3() != null) {
      price = amendment.getPrice3();
    }

    if (amendment.getLots() != -1) {
      lots = amendment.getLots();
    }

    if (amendment.getOpenClose() != -1) {
      openClose = amendment.getOpenClose();
    }

    if (amendment.getTicksOffMarket() != null) {
      ticksOffMarket = amendment.getTicksOffMarket();
    }

    if (amendment.getStartTime() != null) {
      startTime = amendment.getStartTime();
    }

    if (amendment.getReference() != null) {
      reference = amendment.getReference();
    }

    if (amendment.getUser() != null) {
      user = amendment.getUser();
    }

    if (amendment.getSyomsTriggerTime() != null) {
      syomsTriggerTime = amendment.getSyomsTriggerTime();
    }

    if (amendment.getSyomsPriority() != -1) {
      syomsPriority = amendment.getSyomsPriority();
    }

    if (amendment.getOrderType() != null) {
      orderType = amendment.getOrderType();
    }

    if (amendment.getGoodTillDate() != null) {
      gtd = amendment.getGoodTillDate();
    }

  }

  @Override
  public IcebergAttributes getIcebergAttributes() {
    return icebergAttributes;
  }

  protected void setOrderState(int state) {
    orderState = state;
  }

  protected void setLots(int lots) {
    this.lots = lots;
  }

  protected void setActualLots(int lots) {
    actualLots = lots;
  }

  protected void setCancelledLots(int lots) {
    cancelledLots = lots;
  }

  protected void setFilledLots(int lots) {
    filledLots = lots;
  }

  protected void setReason(String reason) {
    this.reason = reason;
  }
}

/*
 * Builds an order report that is already in rejected state 4 by copying another OrderInfo's
 * fields. Filled lots are reset to zero, user is set to empty, and the given reason is stored.
 */
package com.peltalor.api.japi;

import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.OrderInfo;

/**
 * Order info for an order that is immediately rejected.
 */

public class RejectedOrderInfo extends OrderInfo {

  /**
   * Copied from the source order and returned by the getIcebergAttributes override.
   */
  private IcebergAttributes icebergAttributes;

  public RejectedOrderInfo( final String reason, final OrderInfo oi ) {

    gtd = oi.getGTD();
    filledLots = 0;
    lots = oi.getLots();
    openClose = oi.getOpenClose();
    patsId = oi.getPATSId();
    price = oi.getPrice();
    price2 = oi.getPrice2();
    reference = oi.getReference();
    this.reason = "";
    traderAccount = oi.getTraderAccount();
    user = "";
    syomsPriority = oi.getSyomsPriority();
    syomsTriggerTime = oi.getSyomsTriggerTime();
    orderState = 4;
    orderType = oi.getOrderType();
    this.reason = reason;
    icebergAttributes = oi.getIcebergAttributes();
  }

  @Override
  public IcebergAttributes getIcebergAttributes() {
    return icebergAttributes;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.peltalor.api.OrderInfo#stasIndex()
   */
  @Override
  public int stasIndex() {

    return apiIndex();
  }

}

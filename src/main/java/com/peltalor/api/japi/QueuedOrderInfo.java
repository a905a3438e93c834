/*
 * Represents an order held on the API side as an OrderInfo built from an OrderSpecification, and
 * keeps that specification alongside the copied fields. Amendments and local cancellations never
 * change the object in place: each works on a clone and returns it. After an amend the
 * specification is rebuilt so the two stay in step. Order state is set by assigning numeric codes
 * directly, including a reject path that prefixes the reason, and checked exceptions from cloning
 * pass through a generic rethrow helper.
 */
package com.peltalor.api.japi;

import com.peltalor.api.InactiveType;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;

public class QueuedOrderInfo extends OrderInfo {

  /**
   * Specification the fields were copied from; amend replaces it on the returned copy with one
   * built from the amended values.
   */
  private OrderSpecification spec;

  QueuedOrderInfo( OrderSpecification spec, String orderID, int amendableFields ) {

    super( amendableFields );
    this.spec = spec;
    gtd = spec.getGtd();
    filledLots = 0;
    lots = spec.getLots();
    openClose = spec.getOpenClose();
    patsId = orderID;
    price = spec.getPrice();
    price2 = spec.getPrice2();
    reference = spec.getReference();
    reason = "";
    traderAccount = spec.getTraderAccount();
    user = spec.getUser();
    // The local-inactive check comes before the held check, so a spec that is inactive with
    // LOCAL_INACTIVE and also held gets 15, not 13. An inactive spec of any other inactive type
    // falls through to the held or sent state.
    boolean inactive = spec.isInactive();
    // Initial state: locally inactive, held, or sent
    if( inactive && spec.getInactiveType() == InactiveType.LOCAL_INACTIVE )
      orderState = 15;
    else if( spec.isHeld() )
      orderState = 13;
    else
      orderState = 1;
    orderType = spec.getOrderType();
    extraOrderFields = spec.getExtraOrderFields();
  }

  QueuedOrderInfo( OrderSpecification spec, String orderID ) {

    // Passes -1 for the amendable fields and, unlike the three-argument constructor, also copies
    // the big reference from the spec.
    this( spec, orderID, -1 );
    bigReference = spec.getBigReference();
  }

  public QueuedOrderInfo( OrderInfo oi, JOrder jOrder, boolean inactive, String oid ) {

    // The rebuilt spec carries only the unfilled quantity: an order of 10 lots with 3 filled gives
    // a spec and lots of 7, and filledLots is then set back to 3 below.
    this( new OrderSpecification( jOrder.getBuySell(), jOrder.getTradable(), oi
            .getTraderAccount(), oi.getOrderType(), oi.getPrice(), oi.getPrice2(), oi
            .getLots()
            - oi.getFilledLots(), inactive, oi.getOpenClose(), oi.getGTD(), oi
            .getReference() ), oid, oi.getAmendableFields() );
    bigReference = oi.getBigReference();
    filledLots = oi.getFilledLots();
    sequence = oi.getSequence();
  }

  OrderSpecification getOrderSpecification() {

    return spec;
  }

  /**
   * Sets the order state to cancelled.
   */
  public void setOrderStateToCancelled() {

    orderState = 16;
  }

  /**
   * Does NOT call super.setOrderStateToCancelPending().
   */
  public void setOrderStateToCancelPending() {
    orderState = 9;
  }

  QueuedOrderInfo amend( OrderAmendment amendment ) {

    try {
      // Works on a clone so the queued instance is left as it was; -1 for lots or openClose, or
      // null for an object field, means leave that field unchanged.
      QueuedOrderInfo newOrderInfo = (QueuedOrderInfo)clone();
      if( amendment.getLots() != -1 ) {
        // Zero or negative lots mark the copy cancelled, but the value is still stored, so an
        // amendment to 0 leaves lots at 0.
        if( amendment.getLots() <= 0 )
          newOrderInfo.setOrderStateToCancelled();
        newOrderInfo.lots = amendment.getLots();
      }
      if( amendment.getPrice() != null )
        newOrderInfo.price = amendment.getPrice();
      if( amendment.getPrice2() != null )
        newOrderInfo.price2 = amendment.getPrice2();
      if( amendment.getTraderAccount() != null )
        newOrderInfo.traderAccount = amendment.getTraderAccount();
      if( amendment.getReference() != null )
        newOrderInfo.reference = amendment.getReference();
      if( amendment.getBigReference() != null )
        newOrderInfo.bigReference = amendment.getBigReference();
      if( amendment.getOpenClose() != -1 )
        newOrderInfo.openClose = amendment.getOpenClose();
      if( amendment.getExtraOrderFields() != null )
        newOrderInfo.extraOrderFields = amendment.getExtraOrderFields();
      if( spec != null ) {
        // Rebuilt from the amended values with the inactive flag set to true, keeping the original
        // side and tradable.
        newOrderInfo.spec = new OrderSpecification( spec.getBuySell(), spec.getTradable(),
                newOrderInfo.getTraderAccount(), newOrderInfo.getOrderType(),
                newOrderInfo.getPrice(), newOrderInfo.getPrice2(), newOrderInfo
                        .getLots(), true, newOrderInfo.getOpenClose(), newOrderInfo
                        .getGTD(), newOrderInfo.getReference() );
      }
      newOrderInfo.spec.setBigReference( newOrderInfo.getBigReference() );
      return newOrderInfo;

    }
    catch( Throwable t ) {
      throw rethrow( t );
    }
  }

  public OrderInfo cancel() {

    try {
      // Only locally inactive orders can be cancelled here; the returned clone carries the
      // cancelled state and this instance is not changed.
      if( !isLocalInactive() )
        throw new RuntimeException( "Cannot cancel active orders this way" );
      else {
        QueuedOrderInfo result = (QueuedOrderInfo)clone();
        result.setOrderStateToCancelled();
        return result;
      }

    }
    catch( Throwable t ) {
      throw rethrow( t );
    }
  }

  /**
   * Casts to the inferred unchecked type parameter, so any Throwable, checked or not, propagates
   * without a throws clause; the RuntimeException return type lets callers write throw rethrow(t).
   */
  @SuppressWarnings("all")
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown )
          throws T {

    throw (T)thrown;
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

  /**
   * JAPI Specific -- Rejects order w/ specified message
   * 
   * @param reason
   *          why we're rejecting the order.
   */
  public void reject( String reason ) {

    this.reason = "JAPI: " + reason;
    orderState = 4;
  }

}

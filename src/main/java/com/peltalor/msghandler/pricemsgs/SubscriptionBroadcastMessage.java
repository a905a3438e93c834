package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

/**
 * This object represents the STAS Subscription Broadcast (or delete) message.
 */
public class SubscriptionBroadcastMessage
extends Message
{
  /**
   * Read layout: id 0 to 3, exchange 4 to 13, so 14 bytes.
   */
  static final int MESSAGE_SIZE  = 14;

  static final int   EXCHANGE_POS           = 4;
  static final int   EXCHANGE_SIZE          = 10;

  protected String exchange;


  /**
   * Constructs new SubscriptionBroadcastMessage.
   */
  public SubscriptionBroadcastMessage()
  {
      super(CLIENT_BROADCAST_SUBSCRIBE_ID);
  }

  /**
   * Constructs new SubscriptionBroadcastMessage.
   * @param idMsg   STAS Message ID.
   */
  public SubscriptionBroadcastMessage(int idMsg)
  {
      // Lets the same layout carry other message ids, such as a delete.
      super(idMsg);
  }


  public void readMessage(byte[] rawMsg) throws MsgHandlerException
  {
    id = decodeInt(rawMsg, 0, 4);
    exchange = decodeString(rawMsg, EXCHANGE_POS, EXCHANGE_SIZE);
  }

  /**
   * Write Message bytes from an object.
   *
   * @param msg    msg to put data in.
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException
  {
    // Written 2 bytes later than read, so the bytes written reach 15.
    encodeInt(msg, 2, 4, id);
    encodeString(msg, 6, 10, exchange);
    return MESSAGE_SIZE;
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    return (filter.isFilteredOut("Exchange", this.getExchange())
            || filter.isMessageFilteredOut("206"));
 }

  public void init()
  {
    exchange = null;
  }

  public String getExchange()
  {
    return exchange;
  }

  public void setExchange(String exchange)
  {
    this.exchange = exchange;
  }
}

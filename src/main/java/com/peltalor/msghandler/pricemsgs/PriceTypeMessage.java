package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

/**
 * This object represents the STAS Price Type Message.
 */
public class PriceTypeMessage
extends PriceSettlementMsg
{
  /**
   * The price type follows the settlement layout directly; it is read at 99, while writes use 101,
   * the same +2 shift.
   */
  final int PRICE_TYPE_POS      = 99;
  final int PRICE_TYPE_LEN      = 2;
  final int GENERIC_SIZE        = 101;

  private int priceType;


  /**
   * Constructs new PriceTypeMessage.
   */
  public PriceTypeMessage()
  {
    super(CLIENT_PRICE_TYPE);
  }

  /**
   * Write Message bytes from an object.
   *
   * @param msg    the byte array to put data in.
   * @return number of bytes written.
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException
  {
      // The parent writes its fields first; its returned size is replaced by 101.
      super.writeMessage(msg);
      encodeInt(msg, 101, 2, priceType);
      // 101 is the read layout end, 99 + 2; the bytes written reach 102.
      return GENERIC_SIZE;
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    return (filter.isFilteredOut("Exchange", this.getExchange())
            || filter.isFilteredOut("Commodity", this.getContract())
            || filter.isFilteredOut("Contract", this.getDate())
            || filter.isMessageFilteredOut("86"));
 }

  /**
   * Read Message bytes into an object.
   *
   * @param rawMsg    Message to use.
   */
  public void readMessage(byte rawMsg[]) throws MsgHandlerException
  {
    super.readMessage(rawMsg);
    priceType = decodeInt(rawMsg, PRICE_TYPE_POS, PRICE_TYPE_LEN);
  }

  public int getPriceType()
  {
    return priceType;
  }

  public void setPriceType(int priceType)
  {
    this.priceType = priceType;
  }

}

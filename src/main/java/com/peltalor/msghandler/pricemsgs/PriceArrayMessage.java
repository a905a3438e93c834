package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;

/**
 * This object represents the STAS Price Array message (or Market Depth Message).
 */
public class PriceArrayMessage
extends CompositePriceMsg
{
  /** length of message */
  public static final int MESSAGE_LENGTH = 328;


  /**
   * Constructs new PriceArrayMessage.
   */
  public PriceArrayMessage()
  {
    super(PRICE_ARRAY_ID);
  }

  /**
   * Read Message bytes into an object.
   *
   * @param rawMsg Message to use.
   */
  public void readMessage(byte rawMsg[]) throws MsgHandlerException
  {
    // Reading uses offsets from 0, while writeMessage shifts every field by 2, leaving two leading
    // bytes of the output for the caller.
    id = decodeInt(rawMsg, 0, 4);
    exchange = decodeString(rawMsg, 4, 10);
    contract = decodeString(rawMsg, 14, 10);
    date = decodeString(rawMsg, 24, 50);
    // The 14-byte timestamp sits at the end of the record (314 to 327), after the price block.
    timeStamp = decodeDate(rawMsg, 314, 14);
    priceMask = decodeString(rawMsg, 74, 20);

    // Twenty 11-byte price slots fill 94 to 313: 94 + 11*19 = 303, and the last slot ends at 313.
    for ( int ii = 0 ; ii < 20 ; ii++ )
    {
      prices[ii] = decodeString(rawMsg, 94+11*ii, 11);
    }
  }

  /**
   * Write Message data from an object.
   *
   * @param msg the byte array to put data in.
   * @return number of bytes written
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException
  {
    encodeInt(msg, 2, 4, id);
    encodeString(msg, 6, 10, exchange);
    encodeString(msg, 16, 10, contract);
    encodeString(msg, 26, 50, date);

    encodeDate(msg, 316, 14, timeStamp);
    encodeString(msg, 76, 20, priceMask);

    for (int ii = 0; ii < 20; ii++)
    {
        encodeString(msg, 96 + 11*ii, 11, prices[ii]);
    }

    // The length returned is 328, but the last byte written is at 316 + 14 - 1 = 329, so msg must
    // be longer than that.
    return MESSAGE_LENGTH;
  }

}

/*
 * Maps a price blanking record between a fixed-width byte layout and four fields: the exchange,
 * contract, contract date and send timestamp. readMessage decodes the message identifier and these
 * fields, trimming the text ones, and writeMessage encodes the same fields back. init clears every
 * field so an instance can be reused between reads. isFilteredOut and getInstrumentDescription
 * both work from whatever the last read or the setters left.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.Date;

/**
 * This object represents the STAS Price Blanking message.
 */
public class PriceBlankingMessage
extends Message
{

  /**
   * Equals the end of the last field read: the timestamp at 74 plus its 14 bytes gives 88.
   */
  private static final int MESSAGE_SIZE = 88;

  /**
   * Read offsets; each position is the previous position plus its size, e.g. contract 14 + 10 = 24
   * for the contract date.
   */
  private static final int  EXCHANGE_POS         = 4;
  private static final int  EXCHANGE_SIZE        = 10;
  private static final int  CONTRACT_POS         = 14;
  private static final int  CONTRACT_SIZE        = 10;
  private static final int  CONTRACT_DATE_POS    = 24;
  private static final int  CONTRACT_DATE_SIZE   = 50;
  private static final int  TIMESTAMP_POS        = 74;
  private static final int  TIMESTAMP_SIZE       = 14;

  private String      exchange;
  private String      contract;
  private String      date;
  private Date        timeSent;


  /**
   * Constructs new PriceBlankingMessage.
   */
  public PriceBlankingMessage()
  {
    super(PRICE_BLANKING_ID);
  }

  /**
   * Write Message bytes from an object.
   *
   * @param msg    the byte array to put data in.
   * @return number of bytes written.
   * @throws MsgHandlerException
   */
  public int writeMessage(byte[] msg)
      throws MsgHandlerException
  {
    // Each field is written two bytes past the offset readMessage reads it from, e.g. the exchange
    // at 6 here against 4 on read.
    encodeInt(msg, 2, 4, id);
    encodeString(msg, 6, 10, exchange);
    encodeString(msg, 16, 10, contract);
    encodeString(msg, 26, 50, date);
    encodeDate(msg, 76, 14, timeSent);
    return MESSAGE_SIZE;
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    // The contract is checked under the "Commodity" category and the date under "Contract";
    // evaluation stops at the first check that reports the message filtered out.
    return (filter.isFilteredOut("Exchange", this.getExchange())
            || filter.isFilteredOut("Commodity", this.getContract())
            || filter.isFilteredOut("Contract", this.getDate())
            || filter.isMessageFilteredOut("806"));
 }

  public void init()
  {
    exchange = null;
    contract = null;
    date = null;
    timeSent = null;
  }

  /**
   * Read Message bytes into an object.
   *
   * @param rawMsg Message to use.
   */
  public void readMessage(byte rawMsg[])
      throws MsgHandlerException
  {
    // The identifier occupies the first four bytes, ahead of EXCHANGE_POS.
    id = decodeInt(rawMsg, 0, 4);
    // Text fields are trimmed, so surrounding spaces never reach the filter or the description.
    exchange =
        decodeString(rawMsg, EXCHANGE_POS, EXCHANGE_SIZE).trim();
    contract =
        decodeString(rawMsg, CONTRACT_POS, CONTRACT_SIZE).trim();
    date =
        decodeString(rawMsg, CONTRACT_DATE_POS, CONTRACT_DATE_SIZE).trim();
    timeSent =
        decodeDate(rawMsg, TIMESTAMP_POS, TIMESTAMP_SIZE);
  }

  /**
   * Get instrument's description.
   *
   * In other words Exchange/Commodity/ContractName
   *
   * @return Instrument's description.
   */
  @dingo(suppress = true)
  public String getInstrumentDescription()
  {
    // A field left null by init appears as "null" in the result, e.g. "null/null/null".
    return exchange + "/" + contract + "/" + date;
  }

  public String getExchange()
  {
    return exchange;
  }

  public String getContract()
  {
    return contract;
  }

  public String getDate()
  {
    return date;
  }

  public Date getTimeSent()
  {
    return timeSent;
  }

  public void setExchange(String exchange)
  {
    this.exchange = exchange;
  }

  public void setContract(String contract)
  {
    this.contract = contract;
  }

  public void setDate(String date)
  {
    this.date = date;
  }

  public void setTimeSent(Date timeSent)
  {
    this.timeSent = timeSent;
  }


}

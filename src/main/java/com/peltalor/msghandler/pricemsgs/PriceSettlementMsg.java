/*
 * Maps a settlement price record between a fixed-width byte layout and its fields. readMessage
 * decodes the identifier, exchange, contract, contract date, price text and send timestamp, and
 * writeMessage encodes them back at shifted offsets. init resets all fields, including type.
 * Neither readMessage nor writeMessage touches type, so it holds only what setType stores.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.Date;

/**
 * This object represents the STAS Price Settlement message.
 */
public class PriceSettlementMsg
extends Message
{
  /**
   * End of the last field read: the timestamp at 85 plus 14 gives 99.
   */
  static final int SETTLEMENT_SIZE    = 99;

  static final int  EXCHANGE_POS         = 4;
  static final int  EXCHANGE_SIZE        = 10;

  static final int  CONTRACT_POS         = 14;
  static final int  CONTRACT_SIZE        = 10;

  static final int  CONTRACTDATE_POS     = 24;
  static final int  CONTRACTDATE_SIZE    = 50;


  /**
   * The price is kept as its raw 11-character text, not parsed into a number.
   */
  static final int  VALUE_POS            = 74;
  static final int  VALUE_SIZE           = 11;

  static final int  TIMESTAMP_POS        = 85;
  static final int  TIMESTAMP_SIZE       = 14;

  String      exchange;
  String      contract;
  String      date;
  String      price;
  int         type;
  Date        timeSent;


  /**
   * Constructs new PriceSettlementMsg.
   */
  public PriceSettlementMsg()
  {
    super(CLIENT_SETTLEMENT_ID);
  }

  /**
   * Constructs new PriceSettlementMsg.
   *
   * @param id    message id
   */
  protected PriceSettlementMsg(int id)
  {
    // Lets a subclass keep this byte layout while carrying its own message identifier.
    super(id);
  }

  /**
   * Write Message bytes from an object.
   *
   * @param msg    the byte array to put data in.
   * @return number of bytes written.
   */
  public int writeMessage(byte[] msg)
      throws MsgHandlerException
  {
    // Offsets run two bytes past the read positions, e.g. the price at 76 here against VALUE_POS
    // 74.
    encodeInt(msg, 2, 4, id);
    encodeString(msg, 6, 10, exchange);
    encodeString(msg, 16, 10, contract);
    encodeString(msg, 26, 50, date);
    encodeString(msg, 76, 11, price);
    encodeDate(msg, 87, 14, timeSent);
    return SETTLEMENT_SIZE;
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    // Checks run in order and stop at the first match: exchange, then the contract under
    // "Commodity", the date under "Contract", then the message code.
    return (filter.isFilteredOut("Exchange", this.getExchange())
            || filter.isFilteredOut("Commodity", this.getContract())
            || filter.isFilteredOut("Contract", this.getDate())
            || filter.isMessageFilteredOut("85"));
 }

  public void init()
  {
    exchange = null;
    contract = null;
    date = null;
    price = null;
    type = 0;
    timeSent = null;
  }

  /**
   * Read Message bytes into an object.
   *
   * @param rawMsg    Message to use.
   */
  public void readMessage(byte rawMsg[]) throws MsgHandlerException
  {
    id = decodeInt(rawMsg, 0, 4);
    // Unlike PriceBlankingMessage, the decoded strings are kept untrimmed.
    exchange = decodeString(rawMsg, EXCHANGE_POS, EXCHANGE_SIZE);
    contract = decodeString(rawMsg, CONTRACT_POS, CONTRACT_SIZE);
    date = decodeString(rawMsg, CONTRACTDATE_POS, CONTRACTDATE_SIZE);
    price = decodeString(rawMsg, VALUE_POS, VALUE_SIZE);
    timeSent = decodeDate(rawMsg, TIMESTAMP_POS, TIMESTAMP_SIZE);
  }

  /**
   * Return settlement price.
   * @return Settlement price.
   */
  public String getPrice()
  {
    return price;
  }

  /**
   * Get instrument's description.
   *
   * In other words Exchange/Commodity/ContractName.
   *
   * @return Instrument's description.
   */
  @dingo(suppress = true)
  public String getInstrumentDescription()
  {
    // Fields left null by init give "null/null/null".
    return exchange + "/" + contract + "/" + date;
  }


  public Date getTimeSent()
  {
    return timeSent;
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

  /**
   * Returns 0 after init unless setType was called, since no decode sets it.
   */
  public int getType()
  {
    return type;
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

  public void setPrice(String price)
  {
    this.price = price;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public void setTimeSent(Date timeSent)
  {
    this.timeSent = timeSent;
  }

}

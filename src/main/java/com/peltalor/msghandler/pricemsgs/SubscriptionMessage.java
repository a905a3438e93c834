package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

import java.text.ParseException;

/**
 * This object represents the STAS Subscription message.
 */
public class SubscriptionMessage
      extends Message
{
  static final int SUBSCRIPTION_SIZE = 74;

  static final int   EXCHANGE_POS           = 4;
  static final int   EXCHANGE_SIZE          = 10;

  static final int   CONTRACT_POS           = 14;
  static final int   CONTRACT_SIZE          = 10;

  static final int   DATE_POS               = 24;
  static final int   DATE_SIZE              = 50;

  protected String exchange;
  protected String contract;
  protected String date;


  /**
   * Constructs new SubscriptionMessage.
   */
  public SubscriptionMessage()
  {
      super(CLIENT_SUBSCRIBE_ID);
  }

  /**
   * Set exchange details for subscription. (No contract delivery date)
   * @param ex String, Exchange code.
   * @param con String, Exchange Commodity
   */
  public void setInstrumentDetails(String ex, String con)
  {
    // The date becomes "" rather than null.
    setInstrumentDetails(ex, con, null);
  }

  /**
   * Set exchange details for subscription.
   * @param ex String, Exchange code.
   * @param con String, Exchange Commodity
   * @param dt String, Contract delivery date
   */
  public void setInstrumentDetails(String ex, String con, String dt)
  {
    exchange = ex;
    contract = con;
    // A null date is stored as "", so writeMessage never gets a null date from here.
    date = dt == null ? "" : dt;
  }

  /**
   * Sets the instrument details from the instrument's description.
   *
   * @param instrumentDescription   Instrument's description.
   *
   * @throws ParseException  thrown if description's format is not correct.
   * In other words 'exchange/contract/date'
   */
  public void setInstrumentDescription(String instrumentDescription)
      throws ParseException
  {
    // Parses "EX/CON/DATE"; for example "A/B/C/D" gives exchange A, contract B and date "C/D".
    int slash =  instrumentDescription.indexOf('/');
    // With no slash found, nothing is assigned; earlier values stay and may pass the check below.
    if ( slash != -1 )
    {
      exchange = instrumentDescription.substring(0,slash);
      int slash2 =  instrumentDescription.indexOf('/', slash+1);
      if ( slash2 != -1 )
      {
        contract = instrumentDescription.substring(slash+1, slash2);
        date = instrumentDescription.substring(slash2+1);
      }
    }
    // Any empty part, as in "A//C", throws ParseException at offset 0. Fields set before the throw
    // are not reverted.
    if ( exchange == null || exchange.length() == 0 ||
         contract == null || contract.length() == 0 ||
         date == null || date.length() == 0 )
    {
      throw new ParseException("Expected <exchange>/<contract>/<date>", 0);
    }
  }

  /**
   * Gets the exchange attribute of the SubscriptionMessage object.
   * @return String, The exchange value.
   */
  public String getExchange()
  {
    return exchange;
  }

  /**
   * Gets the commodity attribute of the SubscriptionMessage object.
   *
   * @return String, The contract value.
   */
  public String getContract()
  {
    return contract;
  }

  /**
   * Gets the date attribute of the SubscriptionMessage object.
   *
   * @return String, The date value.
   */
  public String getDate()
  {
    return date;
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

  public void readMessage(byte[] rawMsg) throws MsgHandlerException
  {
    id = decodeInt(rawMsg, 0, 4);
    exchange = decodeString(rawMsg, EXCHANGE_POS, EXCHANGE_SIZE);
    contract = decodeString(rawMsg, CONTRACT_POS, CONTRACT_SIZE);
    date = decodeString(rawMsg, DATE_POS, DATE_SIZE);
  }

  /**
   * Write Message bytes from an object.
   *
   * @param msg    msg to put data in.
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException
  {
    // Output offsets are read positions plus 2; the bytes written reach 75, past the 74 returned.
    encodeInt(msg, 2, 4, id);
    encodeString(msg, 6, 10, exchange);
    encodeString(msg, 16, 10, contract);
    encodeString(msg, 26, 50, date);
    return SUBSCRIPTION_SIZE;
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    // The contract is checked under "Commodity" and the date under "Contract".
    return (filter.isFilteredOut("Exchange", this.getExchange())
            || filter.isFilteredOut("Commodity", this.getContract())
            || filter.isFilteredOut("Contract", this.getDate())
            || filter.isMessageFilteredOut("202"));
 }

  public void init()
  {
    exchange = null;
    contract = null;
    date = null;
  }
}

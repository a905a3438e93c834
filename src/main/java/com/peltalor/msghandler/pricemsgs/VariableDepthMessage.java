package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is a variable depth message
 */
public class VariableDepthMessage extends com.peltalor.msghandler.pricemsgs.Message {
  
  private static final int VOL_LEN = 10;
  private static final int PRICE_LEN = 11;
  private static final int TIMESTAMP_LEN = 14;
  private static final int SIZE_LEN = 2;
  
  private static final int EXCHANGE_SIZE = 10;
  private static final int CONTRACT_SIZE = 10;
  private static final int CONTRACTDATE_SIZE = 50;
  
  private static final int EXCHANGE_POS = 4;
  private static final int CONTRACT_POS = EXCHANGE_POS + EXCHANGE_SIZE;
  private static final int CONTRACTDATE_POS = CONTRACT_POS + CONTRACT_SIZE;
  /**
   * Positions chain from EXCHANGE_POS, so the header is 4+10+10+50 = 74 bytes before
   * TOTAL_BID_POS; changing any size shifts every later field.
   */
  private static final int TOTAL_BID_POS = CONTRACTDATE_POS + CONTRACTDATE_SIZE;
  private static final int TOTAL_ASK_POS = TOTAL_BID_POS + VOL_LEN;
  private static final int MARKET_BID_POS = TOTAL_ASK_POS + VOL_LEN;
  private static final int MARKET_ASK_POS = MARKET_BID_POS + VOL_LEN;
  private static final int LTP_POS = MARKET_ASK_POS + VOL_LEN;
  /**
   * LTP_POS and LTP_VOL_POS are only used to place TIMESTAMP_POS; their bytes are skipped when
   * reading and never written.
   */
  private static final int LTP_VOL_POS = LTP_POS + PRICE_LEN;
  private static final int TIMESTAMP_POS = LTP_VOL_POS + VOL_LEN;
  private static final int NUMB_OF_BIDS_POS = TIMESTAMP_POS + TIMESTAMP_LEN;
  private static final int NUMB_OF_ASKS_POS = NUMB_OF_BIDS_POS + SIZE_LEN;
  /**
   * PRICES_POS works out to 74 + 4*10 + 11 + 10 + 14 + 2 + 2 = 153, where the first bid starts.
   */
  private static final int PRICES_POS = NUMB_OF_ASKS_POS + SIZE_LEN;


  private String exchange;
  private String contract;
  private String date;
  
  private int totalBid;
  private int totalAsk;
  private int marketBid;
  private int marketAsk;
  
  private Date timestamp;
  
  private List<PriceStruct> bids = new ArrayList<PriceStruct>();
  private List<PriceStruct> asks = new ArrayList<PriceStruct>();
  
  /**
   * Defaul constructor
   */
  public VariableDepthMessage() {
    // 65 is the message type also tested in isFilteredOut.
    super(VARIABLE_DEPTH_ID);
  }

  /**
   * {@inheritDoc}
   */
  public void readMessage(byte[] msg) throws MsgHandlerException {
    // Clearing first lets one instance be reused for many messages without carrying over old
    // levels.
    bids.clear();
    asks.clear();

    id = decodeInt(msg, 0, 4);
    exchange = decodeString(msg, EXCHANGE_POS, EXCHANGE_SIZE);
    contract = decodeString(msg, CONTRACT_POS, CONTRACT_SIZE);
    date = decodeString(msg, CONTRACTDATE_POS, CONTRACTDATE_SIZE);
    
    totalBid = decodeInt(msg, TOTAL_BID_POS, VOL_LEN);
    totalAsk = decodeInt(msg, TOTAL_ASK_POS, VOL_LEN);
    marketBid = decodeInt(msg, MARKET_BID_POS, VOL_LEN);
    marketAsk = decodeInt(msg, MARKET_ASK_POS, VOL_LEN);
    
    timestamp = decodeDate(msg, TIMESTAMP_POS, TIMESTAMP_LEN);
    
    int numberOfBids = decodeInt(msg, NUMB_OF_BIDS_POS, SIZE_LEN);
    int numberOfAsks = decodeInt(msg, NUMB_OF_ASKS_POS, SIZE_LEN);
    
    // Asks follow straight after the bids, so offset must carry on from the bid loop; each level
    // takes PRICE_LEN + VOL_LEN = 21 bytes.
    int offset = PRICES_POS;
    // A count of zero adds no levels and leaves the list empty.
    for (int i = 0; i < numberOfBids; i++) {
      PriceStruct p = new PriceStruct();
      // Prices stay as strings, so their text format passes through unparsed.
      p.price = decodeString(msg, offset, PRICE_LEN);
      offset += PRICE_LEN;
      p.vol = decodeInt(msg, offset, VOL_LEN);
      offset += VOL_LEN;
      bids.add(p);
    }
    
    for (int i = 0; i < numberOfAsks; i++) {
      PriceStruct p = new PriceStruct();
      p.price = decodeString(msg, offset, PRICE_LEN);
      offset += PRICE_LEN;
      p.vol = decodeInt(msg, offset, VOL_LEN);
      offset += VOL_LEN;
      asks.add(p);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException {
    // fields are written two bytes after their read positions
    PriceStruct next;
    // Writing starts at 2 so each field sits two bytes after the position readMessage uses, e.g.
    // the exchange at 6 instead of 4.
    int offset = 2;
    encodeInt(msg, offset, 4, getID()); offset += 4;
    encodeString(msg, offset, EXCHANGE_SIZE, getExchange()); offset += EXCHANGE_SIZE;
    encodeString(msg, offset, CONTRACT_SIZE, getContract()); offset += CONTRACT_SIZE;
    encodeString(msg, offset, CONTRACTDATE_SIZE, getDate()); offset += CONTRACTDATE_SIZE;
    encodeInt(msg, offset, VOL_LEN, getTotalBid());offset += VOL_LEN;
    encodeInt(msg, offset, VOL_LEN, getTotalAsk());offset += VOL_LEN;
    encodeInt(msg, offset, VOL_LEN, getMarketBid());offset += VOL_LEN;
    encodeInt(msg, offset, VOL_LEN, getMarketAsk());offset += VOL_LEN;
    // Jumping ahead leaves the LTP and LTP volume bytes untouched; whatever the buffer already
    // held there stays.
    offset = TIMESTAMP_POS + 2;
    encodeDate(msg, offset, TIMESTAMP_LEN, getTimestamp());
    offset = NUMB_OF_BIDS_POS + 2;
    // Counts come from the list sizes, so they always match the levels written below.
    encodeInt(msg, offset, SIZE_LEN, getNumberOfBids()); offset += SIZE_LEN;
    encodeInt(msg, offset, SIZE_LEN, getNumberOfAsks()); offset += SIZE_LEN;    
    for (Iterator<PriceStruct> iter = bids.iterator(); iter.hasNext();) {
      next = iter.next();
      encodeString(msg, offset, PRICE_LEN, next.price); offset += PRICE_LEN;
      encodeInt(msg, offset, VOL_LEN, next.vol); offset += VOL_LEN;
    }
    for (Iterator<PriceStruct> iter = asks.iterator(); iter.hasNext();) {
      next = iter.next();
      encodeString(msg, offset, PRICE_LEN, next.price); offset += PRICE_LEN;
      encodeInt(msg, offset, VOL_LEN, next.vol); offset += VOL_LEN;
    }

    // The returned offset is the end of the written data, 155 + 21 * (bids + asks) bytes.
    return offset;
  } 
  
  /**
   * Any one of the exchange, contract or date matches, or the message type 65 being filtered,
   * drops the whole message.
   */
  public boolean isFilteredOut(DingoFilter filter){
    return filter.isFilteredOut("Exchange", getExchange()) || filter.isFilteredOut("Commodity",getContract()) ||
        filter.isFilteredOut("Contract", getDate()) || filter.isMessageFilteredOut("65");
  }

  /**
   * Resets the fields so the instance can be reused; the bid and ask lists are cleared, not
   * replaced.
   */
  public void init(){
    exchange = null;
    contract = null;
    date = null;
    totalBid = 0;
    totalAsk = 0;
    marketBid = 0;
    marketAsk = 0;
    timestamp = null;
    bids.clear();
    asks.clear();
  }


  /**
   * A price and its volume
   */
  public static class PriceStruct {
    public String price;
    public int vol;
    
    /**
     * Prints the price sturct to a string
     *
     * @return a string
     */
    public String toString() {
      return price + " (" + vol + ")";
    }
  }
  
  
  /**
   * Gets the bids of this book
   * 
   * @return a list of Price Structs
   */
  public List<PriceStruct> getBids() {
    // Returns the live list, so changes by the caller alter what writeMessage sends.
    return bids;
  }

  /**
   * Gets the asks of this book
   * 
   * @return a list of price structs
   */
  public List<PriceStruct> getAsks() {
    return asks;
  }

  
  /**
   * Get the timestamp of this message
   */
  public Date getTimestamp() {
    return timestamp;
  }
  
  /**
   * Gets the exchange of this message
   */
  public String getExchange() {
    return exchange;
  }
  
  /**
   * Gets the contract of this message
   */
  public String getContract() {
    return contract;
  }
  
  /**
   * Gets the date of this message
   */
  public String getDate() {
    return date;
  }
  
  /**
   * Gets the number of bids for this book
   */
  public int getNumberOfBids() {
    return bids.size();
  }

  /**
   * Gets the number of asks for this book
   */
  public int getNumberOfAsks() {
    return asks.size();
  }

  /**
   * Gets the total bid for this book
   * 
   * @return an int
   */
  public int getTotalBid() {
    return totalBid;
  }

  /**
   * Gets the total ask for this book
   * 
   * @return an int
   */
  public int getTotalAsk() {
    return totalAsk;
  }

  /**
   * Gets the market bid for this book
   * 
   * @return an int
   */
  public int getMarketBid() {
    return marketBid;
  }

  /**
   * Gets the market ask for this book
   * 
   * @return an int
   */
  public int getMarketAsk() {
    return marketAsk;
  }

  /**
   * Gets the exchange, contract and contract date as one description
   */
  @dingo(viewOnly=true)
  public String getInstrumentDescription(){
    // A null field shows as the text "null" in the description.
    return exchange + "/" + contract + "/" + date;
  }

  /**
   * @param exchange the exchange to set
   */
  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  /**
   * @param contract the contract to set
   */
  public void setContract(String contract) {
    this.contract = contract;
  }

  /**
   * @param date the date to set
   */
  public void setDate(String date) {
    this.date = date;
  }

  /**
   * @param totalBid the totalBid to set
   */
  public void setTotalBid(int totalBid) {
    this.totalBid = totalBid;
  }

  /**
   * @param totalAsk the totalAsk to set
   */
  public void setTotalAsk(int totalAsk) {
    this.totalAsk = totalAsk;
  }

  /**
   * @param marketBid the marketBid to set
   */
  public void setMarketBid(int marketBid) {
    this.marketBid = marketBid;
  }

  /**
   * @param marketAsk the marketAsk to set
   */
  public void setMarketAsk(int marketAsk) {
    this.marketAsk = marketAsk;
  }

  /**
   * @param timestamp the timestamp to set
   */
  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * @param bids the bids to set
   */
  public void setBids(List<PriceStruct> bids) {
    // Stores the given list itself; a later readMessage or init clears that list, and passing null
    // breaks both.
    this.bids = bids;
  }

  /**
   * @param asks the asks to set
   */
  public void setAsks(List<PriceStruct> asks) {
    this.asks = asks;
  }
}

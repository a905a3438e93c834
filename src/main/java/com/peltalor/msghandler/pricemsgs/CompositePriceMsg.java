/*
 * Encodes and decodes a fixed-width composite price message. It holds exchange, contract and date,
 * a 20-character availability mask, 20 price slots of 11 characters each, a 14-character timestamp
 * and, on longer messages, a 17-character last-traded time. Prices live in one array addressed by
 * index, and the named getters and setters are fixed aliases for its slots. readMessage uses the
 * position constants as they stand, and these already include Message.HEADER_LENGTH, while
 * writeMessage adds HEADER_LENGTH to each again. init nulls the fields and slots in place so an
 * instance can be refilled.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.Date;

public class CompositePriceMsg extends Message 
{
	/**
	 * Positions include HEADER_LENGTH; calling it H, exchange is at H+2, contract H+12, date H+22,
	 * mask H+72, prices H+92, timestamp H+312 and the last-traded time H+326.
	 */
	static final int EXCHANGE_POS = Message.HEADER_LENGTH +2;
	static final int CONTRACT_POS = EXCHANGE_POS + 10;
	static final int CONTRACTDATE_POS = CONTRACT_POS + 10;
	static final int AVAILABLEMASK_POS = CONTRACTDATE_POS + 50;
	static final int PRICEVALUES_POS = AVAILABLEMASK_POS + 20;
	static final int TIMESTAMP_POS = PRICEVALUES_POS  + ( 20 * 11);
	private static final int LAST_TRADED_TIMESTAMP_POS = TIMESTAMP_POS + 14;
	
	/**
	 * A message ending at H+326 carries no last-traded time; with one it runs to H+343.
	 */
	public static final int COMPOSITE_SIZE=LAST_TRADED_TIMESTAMP_POS;
	public static final int COMPOSITE_SIZE_WITH_LAST_TRADED_TIME = LAST_TRADED_TIMESTAMP_POS + 17;
    
	final int EXCHANGE_SIZE = 10;
	final int CONTRACT_SIZE = 10;
	final int CONTRACTDATE_SIZE = 50;
	final int NO_OF_PRICES = 20;
	final int PRICE_STRING_SIZE = 11;
		
	String exchange;
	String contract;
	String date;

	String priceMask;
	/**
	 * Fixed at 20 slots, and getPrices hands out this same array.
	 */
	String[] prices = new String[ NO_OF_PRICES ];

	Date timeStamp;
	Date lastTradedDateTime;
	public CompositePriceMsg() {
		super( CLIENT_COMPOSITE_ID );
	}
	
	/**
	 * Lets the same layout be used under another message id.
	 */
	public CompositePriceMsg(int id) {
		super(id);
	}
	
	public int writeMessage( byte[] msg ) throws MsgHandlerException
	{
		encodeInt( msg, Message.HEADER_LENGTH, 4, id  );
		encodeString( msg, Message.HEADER_LENGTH + EXCHANGE_POS, EXCHANGE_SIZE, exchange );
		encodeString( msg, Message.HEADER_LENGTH + CONTRACT_POS, CONTRACT_SIZE, contract );
		encodeString( msg, Message.HEADER_LENGTH + CONTRACTDATE_POS, CONTRACTDATE_SIZE, date );
		encodeString( msg, Message.HEADER_LENGTH + AVAILABLEMASK_POS, NO_OF_PRICES , priceMask );

		for( int i=0 ; i<NO_OF_PRICES ; i++ )
		{
			encodeString( msg, Message.HEADER_LENGTH + PRICEVALUES_POS + ( i * PRICE_STRING_SIZE ), PRICE_STRING_SIZE, prices[ i ] );
		}
		encodeDate( msg, Message.HEADER_LENGTH + TIMESTAMP_POS, 14, timeStamp ); 
		// The returned length stops at LAST_TRADED_TIMESTAMP_POS, the end of the timestamp field,
		// and the last-traded time is not encoded.
		return LAST_TRADED_TIMESTAMP_POS;		
	}

	public boolean isFilteredOut(DingoFilter filter)
	{
		// Stops at the first test that matches; the contract is checked under the "Commodity" key
		// and the date under "Contract".
		return 	filter.isFilteredOut("Exchange", getExchange()) ||
				filter.isFilteredOut("Commodity", getContract()) ||
				filter.isFilteredOut("Contract", getDate()) ||
				filter.isMessageFilteredOut("84");
	}
	
	public void init() {
		exchange 	= null;
		contract	= null;
		date		= null;
		
		priceMask 	= null;
		// Slots are nulled one by one, so the array itself, which a getPrices caller may hold,
		// stays the same object.
		for( int i=0 ; i<NO_OF_PRICES ; i++ )
		{
			prices[ i ] = null;
		}
		timeStamp 	= null;
		lastTradedDateTime = null;
	}
	
	public void readMessage( byte[] msg ) throws MsgHandlerException
	{
		id = decodeInt( msg, 0, 4 );
		
		exchange = decodeString( msg, EXCHANGE_POS, EXCHANGE_SIZE );
		contract = decodeString( msg, CONTRACT_POS, CONTRACT_SIZE );
		date = decodeString( msg, CONTRACTDATE_POS, CONTRACTDATE_SIZE );
		// The mask's width equals NO_OF_PRICES, 20 characters.
		priceMask = decodeString( msg, AVAILABLEMASK_POS, NO_OF_PRICES );
		
		for( int i=0 ; i<NO_OF_PRICES ; i++ )
		{
			prices[ i ] = decodeString( msg, PRICEVALUES_POS + ( i * PRICE_STRING_SIZE ), PRICE_STRING_SIZE );
		}
		
		timeStamp = decodeDate( msg, TIMESTAMP_POS, 14 );
		
		// len is inherited; only a message longer than H+326 holds the last-traded field.
		if( len > LAST_TRADED_TIMESTAMP_POS )
		{
			lastTradedDateTime = decodeDate( msg, LAST_TRADED_TIMESTAMP_POS , 17, false );
		}
		else
		{
			// Without that field the last-traded time falls back to the quote timestamp, so on a
			// short message it is null only if timeStamp is.
			lastTradedDateTime = timeStamp;
		}
	}
	
	@dingo( viewOnly=true ) 
	public int getLength()
	{
		return len;
	}
	
	public String getPriceByIndex( int idx )
	{
		// An index outside 0 to 19 gives null instead of throwing.
		if( idx < 0 || idx > 19 ) return null;
		return prices[ idx ];
	}
	
	public void setPriceByIndex( int idx, String price )
	{
		// Recreates a 20-slot array after setPrices(null); unlike the getter, an index outside 0
		// to 19 throws ArrayIndexOutOfBoundsException.
		if( prices == null ) prices = new String[20];
		prices[ idx ] = price;
	}
	
	@dingo( suppress=true )
	public String getInstrumentDescription() {
		return exchange + "/" + contract + "/" + date;
	}
	public String getExchange() {
		return exchange;
	}
	public String getContract() {
		return contract;
	}
	public String getDate() {
		return date;
	}
	public String getPriceMask() {
		return priceMask;
	}
	
	@dingo( suppress=true )
	public String[] getPrices() {
		return prices;
	}
	
	public Date getTimeStamp() {
		return timeStamp;
	}
	
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	public void setContract(String contract) {
		this.contract = contract;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setPriceMask(String priceMask) {
		this.priceMask = priceMask;
	}
	/**
	 * Keeps the caller's array itself, so later writes through either reference show in both.
	 */
	public void setPrices(String[] prices) {
		this.prices = prices;
	}
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Slot map for the aliases: 0 bid, 1 ask, 2 last, 3 high, 4 low, 5 open, 6 close, 7 IndQty, 8
	 * reference price, 9 Nariyuki, 10 bid qty, 11 ask qty, 12 total, 13 last qty, 14 implied bid,
	 * 15 implied bid qty, 16 implied ask, 17 implied ask qty, 18 RFQ qty, 19 market status.
	 */
	public String getBid() { return getPriceByIndex( 0 ); }
	public void setBid( String price ) { setPriceByIndex( 0, price ); }
	public String getAsk() { return getPriceByIndex( 1 ); }
	public void setAsk( String price ) { setPriceByIndex( 1, price ); }
	public String getLast() { return getPriceByIndex( 2 ); }
	public void setLast( String price ) { setPriceByIndex( 2, price ); }
	public String getBidQty() { return getPriceByIndex( 10 ); }
	public void setBidQty( String price ) { setPriceByIndex( 10, price ); }
	public String getAskQty() { return getPriceByIndex( 11 ); }
	public void setAskQty( String price ) { setPriceByIndex( 11, price ); }
	public void setLastQty( String price ) { setPriceByIndex( 13, price ); }
	public String getLastQty() { return getPriceByIndex( 13 ); }
	public String getMarketStatus() { return getPriceByIndex( 19 ); }
	public void setMarketStatus( String price ) { setPriceByIndex( 19, price ); }
	public String getNariyuki() { return getPriceByIndex( 9 ); }
	public void setNariyuki( String price ) { setPriceByIndex( 9, price ); }
	public String getIndQty() { return getPriceByIndex( 7 ); }
	public void setIndQty( String price ) { setPriceByIndex( 7, price ); }
	public String getTotal() { return getPriceByIndex( 12 ); }
	public void setTotal( String price ) { setPriceByIndex( 12, price ); }
	
	public String getImpliedBid() { return getPriceByIndex( 14 ); }
	public void setImpliedBid( String price ) { setPriceByIndex( 14, price ); }
	public String getImpliedAsk() { return getPriceByIndex( 16 ); }
	public void setImpliedAsk( String price ) { setPriceByIndex( 16, price ); }
	public String getImpliedBidQty() { return getPriceByIndex( 15 ); }
	public void setImpliedBidQty( String price ) { setPriceByIndex( 15, price ); }
	public String getImpliedAskQty() { return getPriceByIndex( 17 ); }
	public void setImpliedAskQty( String price ) { setPriceByIndex( 17, price ); }
	
	public String getReferencePrice() { return getPriceByIndex( 8 ); }
	public void setReferencePrice( String price ) { setPriceByIndex( 8, price ); }
	
	public String getHigh() { return getPriceByIndex( 3 ); }
	public void setHigh( String price ) { setPriceByIndex( 3, price ); }
	public String getLow() { return getPriceByIndex( 4 ); }
	public void setLow( String price ) { setPriceByIndex( 4, price ); }
	public String getOpen() { return getPriceByIndex( 5 ); }
	public void setOpen( String price ) { setPriceByIndex( 5, price ); }
	public String getClose() { return getPriceByIndex( 6 ); }
	public void setClose( String price ) { setPriceByIndex( 6, price ); }
	
	public String getRfqQty() { return getPriceByIndex( 18 ); }
	public void setRfqQty( String rfqQty ) { setPriceByIndex( 18, rfqQty ); }
	
	public void setLastTradedDateTime( Date ltDateTime)
	{
		this.lastTradedDateTime =ltDateTime;
	}
	public Date getLastTradedDateTime()
	{
		return this.lastTradedDateTime;
	}
}

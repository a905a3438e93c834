package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

import java.util.Date;

/**
 * Depth price message: ten levels of bid and ask depth plus the best price.
 */

public class DepthPriceMsg extends Message {
	/**
	 * Positions below are relative to the message body without the 2-byte header; writeMessage
	 * adds 2 to each.
	 */
	private static final int DEPTH_SIZE = 529;//length of the message
	private static final int EXCHANGE_POS = 4;//position of the start of the exchange entry
	private static final int CONTRACT_POS = 14;//position of the start of the contract entry - one letter
	private static final int CONTRACTDATE_POS = 24;//position of the start of the contract date entry - one letter
	private static final int BID_POS = 74;//position of the start of the bid price entry (i.e. bid price)
	private static final int ASK_POS = 284;//position of the start of the ask price entry (i.e. ask price)
	private static final int BEST_POS = 494;//position of the start of the best price entry
	private static final int TIMESTAMP_POS = 515;//position of the start of the timestamp
	private static final int NO_OF_DEPTH = 10;//number of depth price elements available
	private static final int PRICE_STRING_SIZE = 11;//length allowed for the price string
	private static final int VOLUME_STRING_SIZE = 10;
	/**
	 * One depth entry is an 11-byte price followed by a 10-byte volume, so ten levels take 210
	 * bytes, e.g. bid 74 to 283 and ask 284 to 493.
	 */
	private static final int DEPTH_ENTRY_SIZE = 21; //length of each depth entry
	private static final int EXCHANGE_SIZE = 10;
	private static final int CONTRACT_SIZE = 10;
	private static final int CONTRACTDATE_SIZE = 50;

    String      			exchange;
    String      			contract;
    String      			date;
    
    int						bidDepthVol[]		= new int   [ NO_OF_DEPTH ];
    int						askDepthVol[]		= new int   [ NO_OF_DEPTH ];

	String []   			bidDepthPrice		= new String[ NO_OF_DEPTH ];
	String []   			askDepthPrice 		= new String[ NO_OF_DEPTH ];

	String      			bestPrice;
    int         			bestVolume;
	Date					timeStamp;
	
	public DepthPriceMsg() {
		// 56 is the message type, also used for message filtering in isFilteredOut.
		super(CLIENT_DEPTH_ID);
	}

	/**
	 * functions implementing the abstract methods in Message;
	 * fields are written after the 2 byte header
	 * @throws MsgHandlerException 
	 */
	public int writeMessage(byte[] _byte) throws MsgHandlerException {
		encodeInt(_byte, 2, 4, id); //1st field after header - id- message counter
		encodeString(_byte, 2 + EXCHANGE_POS, EXCHANGE_SIZE, exchange);
		encodeString(_byte, 2 + CONTRACT_POS, CONTRACT_SIZE, contract );
		encodeString(_byte, 2 + CONTRACTDATE_POS, CONTRACTDATE_SIZE, date );

		encodeDate(_byte, 2 + TIMESTAMP_POS, 14, timeStamp);
		
		for(int i=0; i<NO_OF_DEPTH; i++ )
		{
			// Bid level i starts at 2 + 74 + 21 * i in the output, e.g. level 3 at 139, its volume
			// at 150.
			int index = 2 + BID_POS + (i * DEPTH_ENTRY_SIZE);
			encodeString(_byte, index, PRICE_STRING_SIZE, bidDepthPrice[i]);
			encodeInt(_byte, index += PRICE_STRING_SIZE, VOLUME_STRING_SIZE, bidDepthVol[i]);
		
			index = 2 + ASK_POS + (i * DEPTH_ENTRY_SIZE);
			encodeString(_byte, index, PRICE_STRING_SIZE, askDepthPrice[i]);
			encodeInt(_byte, index += PRICE_STRING_SIZE, VOLUME_STRING_SIZE, askDepthVol[i]);
		}
		
		encodeString(_byte, 2 + BEST_POS, PRICE_STRING_SIZE, bestPrice);
		encodeInt(_byte, 2 + BEST_POS + PRICE_STRING_SIZE, VOLUME_STRING_SIZE, bestVolume);
		
		// Returns the body length without the 2-byte header.
		return DEPTH_SIZE;
	}

    public boolean isFilteredOut(DingoFilter dingoFilter) {
        // Commodity is checked against the contract field and Contract against the date field.
        return  dingoFilter.isFilteredOut("Exchange", getExchange()) ||
                dingoFilter.isFilteredOut("Commodity", getContract()) ||
                dingoFilter.isFilteredOut("Contract", getDate()) ||
                dingoFilter.isMessageFilteredOut("56");
    }

	/**
	 * initialises all the variables in the object to null or zero
	 */
	public void init() {
	    exchange = null;
	    contract = null;
		date = null;
		// Clears array contents in place, so arrays passed to the setters are cleared too.
		for( int i=0; i < NO_OF_DEPTH; bidDepthPrice[ i++ ] = null );
		for( int i=0; i < NO_OF_DEPTH; askDepthPrice[ i++ ] = null );
		for( int i=0; i < NO_OF_DEPTH; bidDepthVol[ i++ ] = 0 );
		for( int i=0; i < NO_OF_DEPTH; askDepthVol[ i++ ] = 0 );

		bestPrice = null;
		bestVolume = 0;
		timeStamp = null;
	}

	/**
	 * routine to read a depth price message from a byte array
	 * @param _byte - array containing the message to be decoded
	 * @throws MsgHandlerException 
	 */
	public void readMessage(byte[] _byte) throws MsgHandlerException {
		
		id = decodeInt(_byte, 0, 4); //1st field - id- message counter
		exchange = decodeString(_byte, EXCHANGE_POS, EXCHANGE_SIZE ); //2nd field - exchange code
		contract = decodeString(_byte, CONTRACT_POS, CONTRACT_SIZE ); //3rd field - contract code (1 letter)
		date = decodeString(_byte, CONTRACTDATE_POS, CONTRACTDATE_SIZE ); //4th field - date
		// The raw timestamp text is read first to spot a blank field before date parsing.
		String timeStr = new String(_byte, TIMESTAMP_POS, 14);
		// a blank timestamp means now
		if (timeStr.trim().length() == 0)
			timeStamp = new Date();
		else
			timeStamp = decodeDate( _byte, TIMESTAMP_POS, 14 );

		for(int i=0; i<NO_OF_DEPTH; i++ )
		{
			// The same level offset is used for bid and ask, each relative to its own start
			// position.
			int index = ( i * DEPTH_ENTRY_SIZE );

			bidDepthPrice[i] = decodeString(_byte, BID_POS + index, PRICE_STRING_SIZE );
			bidDepthVol[i] = decodeInt(_byte, BID_POS + index + PRICE_STRING_SIZE, VOLUME_STRING_SIZE );
		
			askDepthPrice[i] = decodeString(_byte, ASK_POS + index, PRICE_STRING_SIZE );
			askDepthVol[i] = decodeInt(_byte, ASK_POS + index + PRICE_STRING_SIZE, VOLUME_STRING_SIZE );
		}
		
		bestPrice = decodeString(_byte, BEST_POS, PRICE_STRING_SIZE );
		bestVolume = decodeInt(_byte, BEST_POS + PRICE_STRING_SIZE, VOLUME_STRING_SIZE );
	}
	
	

    public String getInstrumentDescription() {
        return exchange + "/" + contract  + "/" + date ;
    }

    public int getBidVolume( int idx )
	{
		// Only levels 0 to 9 exist; other indexes give 0 rather than an exception.
		if (idx >= 0 && idx <= 9)
			return bidDepthVol[ idx ];
		else
			return 0;	
	}

	public int getAskVolume( int idx )
	{
		if (idx >= 0 && idx <= 9)
			return askDepthVol[ idx ];
		else
			return 0;
	}

	public String getBidPrice( int idx )
	{
		// Out-of-range indexes give null, as an unset level does.
		if (idx >= 0 && idx <= 9)
			return bidDepthPrice[ idx ];
		else
			return null;
	}
	
	public String getAskPrice( int idx )
	{
		if (idx >= 0 && idx <= 9)
			return askDepthPrice[ idx ];
		else
			return null;
	}
	
	public String getBestPrice() {
		return bestPrice;
	}

	public int getBestVolume() {
		return bestVolume;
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
	
	/**
	 * The getters and setters hand out and keep the arrays themselves, not copies.
	 */
	public String[] getBidDepthPrice() {
		return bidDepthPrice;
	}
	
	public String[] getAskDepthPrice() {
		return askDepthPrice;
	}

	public int[] getBidDepthVol() {
		return bidDepthVol;
	}
	
	public int[] getAskDepthVol() {
		return askDepthVol;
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

	public void setBidDepthPrice(String[] bidDepthPrice) {
		this.bidDepthPrice = bidDepthPrice;
	}

	public void setAskDepthPrice(String[] askDepthPrice) {
		this.askDepthPrice = askDepthPrice;
	}

	public void setBidDepthVol(int[] bidDepthVol) {
		this.bidDepthVol = bidDepthVol;
	}

	public void setAskDepthVol(int[] askDepthVol) {
		this.askDepthVol = askDepthVol;
	}

	public void setBestPrice(String bestPrice) {
		this.bestPrice = bestPrice;
	}

	public void setBestVolume(int bestVolume) {
		this.bestVolume = bestVolume;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

}

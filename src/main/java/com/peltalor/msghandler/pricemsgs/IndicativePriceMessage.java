/*
 * Carries an indicative quote: exchange, contract, contract date, price type, side, price, volume,
 * an exchange quote reference and a send time, in a fixed 141-byte layout. readMessage decodes
 * from a buffer that starts with a 4-byte id at offset 0. writeMessage encodes the same layout two
 * bytes later, after a header, and the two stay in step only while both use the same *_POS and
 * *_SIZE constants. init clears every field except id so one instance can be refilled.
 * isFilteredOut tests the decoded exchange, contract and date against a filter.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.Date;

public class IndicativePriceMessage extends Message {

    /**
     * Price type codes named for values of the type field; readMessage and setType store whatever
     * number arrives without checking it against these.
     */
    public static final int PRICE_TYPE_RFQI = 26;
    public static final int PRICE_TYPE_RFQT = 27;
    public static final int PRICE_TYPE_INDICATIVE = 28;

    public static final int PRICE_TYPE_OVER = 40;
    public static final int PRICE_TYPE_UNDER = 41;
    public static final int PRICE_TYPE_NARIYUKI = 42;

    /**
     * Side codes for the side field, which is likewise stored unchecked.
     */
    public static final int BUY_SIDE = 1;
    public static final int SELL_SIDE = 2;
    public static final int BOTH_SIDE = 3;
    public static final int CROSS_SIDE = 4;

    public static final int INDICATIVE_OPEN = 5;
    public static final int INDICATIVE_CLOSE = 6;

	/**
	 * Ends where the timestamp ends: TIMESTAMP_POS 127 plus 14.
	 */
	private static final int MESSAGE_SIZE = 141;

	/**
	 * Each position is the previous position plus its size, so widening one field shifts every
	 * later field and MESSAGE_SIZE must change to match.
	 */
	private static final int EXCHANGE_POS = 4;  //4										
	private static final int EXCHANGE_SIZE = 10;  //10				
	private static final int CONTRACT_POS = EXCHANGE_POS + EXCHANGE_SIZE; //14
	private static final int CONTRACT_SIZE = 10;  //10			
	private static final int CONTRACT_DATE_POS = CONTRACT_POS + CONTRACT_SIZE; //24
	private static final int CONTRACT_DATE_SIZE = 50;  //50			

	private static final int PRICE_TYPE_POS = CONTRACT_DATE_POS + CONTRACT_DATE_SIZE; //74
	private static final int PRICE_TYPE_SIZE = 2;  //2

	private static final int PRICE_SIDE_POS = PRICE_TYPE_POS + PRICE_TYPE_SIZE; //76
	private static final int PRICE_SIDE_SIZE = 1;  //1

	private static final int PRICE_POS = PRICE_SIDE_POS + PRICE_SIDE_SIZE;  //77
	private static final int PRICE_SIZE = 10;  //10
    private static final int VOLUME_POS = PRICE_POS + PRICE_SIZE; //87
    private static final int VOLUME_SIZE = 10; // 10

    private static final int EXCH_QUOTE_REF_POS = VOLUME_POS + VOLUME_SIZE; // 97
	private static final int EXCH_QUOTE_REF_SIZE = 30;

    private static final int TIMESTAMP_POS = EXCH_QUOTE_REF_POS + EXCH_QUOTE_REF_SIZE; //127
	private static final int TIMESTAMP_SIZE = 14; //14

	// Data
	private String exchange;
	private String contract;
	private String date;
	private String price;
    private int volume;
	private int type;
    private int side;
	private String exchQuoteRef;
	private Date timeSent;



	public IndicativePriceMessage() {
		super(INDICATIVE_PRICE_ID);
	}

	// fields are written after the 2 byte header
	public int writeMessage(final byte[] data) throws MsgHandlerException {

		// Every position is offset by 2 for the header, so data must hold 143 bytes.
		encodeInt(data, 2, 4, id);
		encodeString(data, 2 + EXCHANGE_POS, EXCHANGE_SIZE, exchange);
		encodeString(data, 2 + CONTRACT_POS, CONTRACT_SIZE, contract);
		encodeString(data, 2 + CONTRACT_DATE_POS, CONTRACT_DATE_SIZE, date);
		encodeInt(data, 2 + PRICE_TYPE_POS, PRICE_TYPE_SIZE, type);
		encodeInt(data, 2 + PRICE_SIDE_POS, PRICE_SIDE_SIZE, side);
		encodeString(data, 2 + PRICE_POS, PRICE_SIZE, price);
        encodeInt(data, 2 + VOLUME_POS, VOLUME_SIZE, volume);
        encodeString(data, 2 + EXCH_QUOTE_REF_POS, EXCH_QUOTE_REF_SIZE, exchQuoteRef);
		encodeDate(data, 2 + TIMESTAMP_POS, TIMESTAMP_SIZE, timeSent);
		return MESSAGE_SIZE;
	}

    public boolean isFilteredOut(DingoFilter dingoFilter) {
        // Exchange is matched against exchange, Commodity against contract and Contract against
        // the contract date, then message type key "810"; the first match filters the message out.
        return  dingoFilter.isFilteredOut("Exchange", getExchange()) ||
                dingoFilter.isFilteredOut("Commodity", getContract()) ||
                dingoFilter.isFilteredOut("Contract", getDate()) ||
                dingoFilter.isMessageFilteredOut("810");
    }

    @Override
	public void init() {
		// Clears every field except id, which keeps its last value.
		exchange = null;
		contract = null;
		date = null;
		price = null;
        volume = 0;
		type = 0;
        side = 0;
        exchQuoteRef = null;
		timeSent = null;
	}

	/**
	 * Reads absolute positions from 0, so data must hold at least 141 bytes; the timestamp goes to
	 * decodeDate without a blank check.
	 */
	public void readMessage( final byte[] data) throws MsgHandlerException {
		id = decodeInt(data, 0, 4);
		
		exchange = decodeString(data, EXCHANGE_POS, EXCHANGE_SIZE);
		contract = decodeString(data, CONTRACT_POS, CONTRACT_SIZE);
		date = decodeString(data, CONTRACT_DATE_POS, CONTRACT_DATE_SIZE);
		type = decodeInt(data, PRICE_TYPE_POS, PRICE_TYPE_SIZE);
		side = decodeInt(data, PRICE_SIDE_POS, PRICE_SIDE_SIZE);
		price = decodeString(data, PRICE_POS, PRICE_SIZE);
        volume = decodeInt(data, VOLUME_POS, VOLUME_SIZE);
        exchQuoteRef = decodeString(data, EXCH_QUOTE_REF_POS, EXCH_QUOTE_REF_SIZE);

		timeSent = decodeDate(data, TIMESTAMP_POS, TIMESTAMP_SIZE);
	}
	
	// Getter methods
	public String getPrice() {
		return price;
	}

	@dingo(suppress = true)
	public String getInstrumentDescription() {
		// Joins exchange, contract and date with slashes; a null field appears as "null".
		return exchange + "/" + contract + "/" + date;
	}
	
	public Date getTimeSent() {
		return timeSent;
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

	public int getType() {
		return type;
	}

	// Setter methods
	public void setExchange( final String exch ) {
		this.exchange = exch;
	}

	public void setContract( final String contract ) {this.contract = contract;}

	public void setDate( final String date ) {
		this.date = date;
	}

	public void setPrice( final String price ) {
		this.price = price;
	}

	public void setType( final int type ) {
		this.type = type;
	}

	public void setTimeSent( final Date date ) {
		this.timeSent = date;
	}

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getSide() {
        return side;
    }

    public void setSide(int side) {
        this.side = side;
    }

    public String getExchQuoteRef() {
        return exchQuoteRef;
    }

    public void setExchQuoteRef(String exchQuoteRef) {
        this.exchQuoteRef = exchQuoteRef;
    }
}

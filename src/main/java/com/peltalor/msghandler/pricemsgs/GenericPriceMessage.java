/*
 * Carries one price with its price type, exchange, commodity, contract date and timestamp as
 * fixed-width fields. readMessage parses a buffer that starts with a 4-byte id, and writeMessage
 * emits the same fields in the same order two bytes later, after a header. init clears every field
 * except id so the object can be reused, and isFilteredOut tests the decoded values against a
 * filter.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

import java.util.Date;

/**
 * Generic price message carrying a single price of a given price type.
 *
 */

public class GenericPriceMessage extends Message {

	private static final int PRICE_TYPE_SIZE = 2;
	private static final int EXCHANGE_SIZE = 10;
	private static final int CONTRACT_SIZE = 10;
	private static final int CONTRACT_DATE_SIZE = 50;
	private static final int PRICE_SIZE = 11;
	private static final int TIMESTAMP_SIZE = 14;
	/**
	 * The sum of the field widths without the 4-byte id: 2 + 10 + 10 + 50 + 11 + 14 = 97.
	 */
	private static final int MESSAGE_LENGTH = 
			PRICE_TYPE_SIZE +
			EXCHANGE_SIZE +
			CONTRACT_SIZE +
			CONTRACT_DATE_SIZE +
			PRICE_SIZE +
			TIMESTAMP_SIZE;

	/**
	 * Offsets chain on from the 4-byte id: price type at 4, exchange at 6, contract at 16,
	 * contract date at 26, price at 76 and timestamp at 87, ending at 101.
	 */
	private static final int PRICE_TYPE_POS = 4; 
	private static final int EXCHANGE_POS = PRICE_TYPE_POS + PRICE_TYPE_SIZE; 
	private static final int CONTRACT_POS = EXCHANGE_POS + EXCHANGE_SIZE; 
	private static final int CONTRACT_DATE_POS = CONTRACT_POS + CONTRACT_SIZE; 
	private static final int PRICE_POS = CONTRACT_DATE_POS + CONTRACT_DATE_SIZE; 
	private static final int TIMESTAMP_POS = PRICE_POS + PRICE_SIZE; 

	private int priceType;
	private String exchange;
	private String commodity;
	private String date;
	private String price;
	private Date timestamp;

    /**
     * Reads absolute positions from 0, so message must hold at least 101 bytes; commodity comes
     * from CONTRACT_POS.
     */
    public void readMessage(byte[] message) throws MsgHandlerException {
		id = decodeInt(message, 0, 4);
		
		priceType = decodeInt(message, PRICE_TYPE_POS, PRICE_TYPE_SIZE);
		exchange = decodeString(message, EXCHANGE_POS, EXCHANGE_SIZE);
		commodity = decodeString(message, CONTRACT_POS, CONTRACT_SIZE);
		date = decodeString(message, CONTRACT_DATE_POS, CONTRACT_DATE_SIZE);
		price = decodeString(message, PRICE_POS, PRICE_SIZE);
		timestamp = decodeDate(message, TIMESTAMP_POS, TIMESTAMP_SIZE);
	}

	/**
	 * function to write the message back out again
	 * @throws MsgHandlerException 
	 */
	public int writeMessage(byte[] _byte) throws MsgHandlerException {
		
		// A running offset replaces the *_POS constants, yet it lands on each of them plus 2
		// because the fields go in the same order with the same widths.
		int offset = 2; // after the header
		encodeInt(_byte, offset, 4, id);
		offset += 4;
		encodeInt(_byte, offset, PRICE_TYPE_SIZE, priceType);
		offset+= PRICE_TYPE_SIZE;
		encodeString(_byte, offset, EXCHANGE_SIZE, exchange);
		offset+= EXCHANGE_SIZE;
		encodeString(_byte, offset, CONTRACT_SIZE, commodity);
		offset+= CONTRACT_SIZE;
		encodeString(_byte, offset, CONTRACT_DATE_SIZE, date);
		offset+= CONTRACT_DATE_SIZE;
		encodeString(_byte, offset, PRICE_SIZE, price);
		offset+= PRICE_SIZE;
		encodeDate(_byte, offset, TIMESTAMP_SIZE, timestamp);
		// 101 is the field widths plus the 4-byte id, not counting the 2-byte header.
		return MESSAGE_LENGTH + 4;
	}
	
	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getCommodity() {
		return commodity;
	}

	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public GenericPriceMessage(int idMsg) {
		super(GENERIC_PRICE_ID);
	}

	public GenericPriceMessage() {
		super(GENERIC_PRICE_ID);
	}

    /**
     * The first matching check ends evaluation, so the message type key "800" is tested only when
     * the three field checks pass.
     */
    public boolean isFilteredOut(DingoFilter clientFilter) {
        // Commodity filters on commodity, Contract on the contract date.
        return clientFilter.isFilteredOut("Exchange", getExchange()) ||
                clientFilter.isFilteredOut("Commodity", getCommodity()) ||
                clientFilter.isFilteredOut("Contract", getDate()) ||
                clientFilter.isMessageFilteredOut("800");
    }

    @Override
	public void init() {
		// Resets every field except id.
		priceType = 0;
		exchange = null;
		commodity = null;
		date = null;
		price = null;
		timestamp = null;
	}

}

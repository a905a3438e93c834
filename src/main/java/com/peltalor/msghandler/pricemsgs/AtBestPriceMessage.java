/*
 * Writes and parses a fixed-width price message. It carries an instrument's exchange, contract and
 * date, the last buyer and seller, and bid and ask as text, followed by a counted run of 15-byte
 * at-best records. Each field position is chained from the previous field's size. writeMessage
 * uses the same offsets shifted by Message.HEADER_LENGTH, while readMessage decodes from position
 * 0. Records collect in one list shared by readMessage, writeMessage, init and the getter, so init
 * must run before a reused instance reads again.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.ArrayList;
import java.util.List;

public class AtBestPriceMessage extends Message 
{
	/**
	 * Offsets start after the 4-character message id; chained they give exchange 4, contract 14,
	 * date 24, last buyer 74, last seller 77, count 80, bid 83, ask 94, and records from 105.
	 */
	private static final int EXCHANGE_POS 			= 4;
	private static final int EXCHANGE_SIZE 			= 10;
	private static final int CONTRACT_POS 			= EXCHANGE_POS + EXCHANGE_SIZE;
	private static final int CONTRACT_SIZE 			= 10;
	private static final int CONTRACT_DATE_POS		= CONTRACT_POS + CONTRACT_SIZE;
	private static final int CONTRACT_DATE_SIZE		= 50;
	private static final int LAST_BUYER_POS			= CONTRACT_DATE_POS + CONTRACT_DATE_SIZE;
	private static final int LAST_BUYER_SIZE		= 3;
	private static final int LAST_SELLER_POS		= LAST_BUYER_POS + LAST_BUYER_SIZE;
	private static final int LAST_SELLER_SIZE		= 3;
	private static final int NO_OF_ATBESTS_POS		= LAST_SELLER_POS + LAST_SELLER_SIZE;
	private static final int NO_OF_ATBESTS_SIZE		= 3;
	private static final int BID_PRICE_POS			= NO_OF_ATBESTS_POS + NO_OF_ATBESTS_SIZE;
	private static final int BID_PRICE_SIZE			= 11;
	private static final int ASK_PRICE_POS			= BID_PRICE_POS + BID_PRICE_SIZE;
	private static final int ASK_PRICE_SIZE			= 11;
	private static final int ATBEST_START_POS		= ASK_PRICE_POS + ASK_PRICE_SIZE;
		
	/**
	 * One at-best entry is a 3-character firm, an 11-digit volume and a single type byte, 15 bytes
	 * in all; the positions here are relative to the record's start.
	 */
	public static class AtBest
	{
		static final int FIRM_SIZE		= 3;
		static final int VOLUME_POS		= FIRM_SIZE;
		static final int VOLUME_SIZE	= 11; 
		static final int TYPE_POS		= VOLUME_POS + VOLUME_SIZE;
		static final int TYPE_SIZE		= 1;
		/**
		 * Stride between records: record i starts at ATBEST_START_POS + 15*i, so record 2 spans
		 * 135 to 149, with its volume at 138 and its type at 149.
		 */
		static final int AT_BEST_SIZE	= FIRM_SIZE + VOLUME_SIZE + TYPE_SIZE;
		
		private String firm;
		private int volume;
		private char type;
		public char getType() {
			return type;
		}
		public int getVolume() {
			return volume;
		}
		public String getFirm() {
			return firm;
		}
		
		public void setFirm( String firm )
		{
			this.firm = firm;
		}
		
		public void setVolume( int vol )
		{
			this.volume = vol;
		}
		
		public void setType( char type )
		{
			this.type = type;
		}
		
		/**
		 * Renders as type:volume:'firm', for example B:25:'XYZ'.
		 */
		public String toString()
		{
			return type+":"+volume+":'"+firm+"'";
		}
	}
	
	/*
	START - fields set when writing atbest price message 
	*/	
	private String exchange;
	private String contract;
	private String date;
	
	private String lastBuyer;
	private String lastSeller;
	
	private String bidPrice;
	private String askPrice;
	
	/**
	 * The same list object is returned by getAtBest and replaced wholesale by setAtBest, so
	 * callers and this message share one list.
	 */
	private List<AtBest> atBest = new ArrayList<AtBest>();	
	/*
	END - fields set when writing atbest price message 
	*/	
	
	public AtBestPriceMessage() {
		super( AT_BEST_PRICE_ID );
	}
	
	public int writeMessage( byte[] msg ) throws MsgHandlerException
	{
		encodeInt( msg, Message.HEADER_LENGTH, 4, id );
		encodeString( msg, Message.HEADER_LENGTH + 4, 10, exchange );
		encodeString( msg, Message.HEADER_LENGTH + 14, 10, contract );
		encodeString( msg, Message.HEADER_LENGTH + 24, 50, date );
		encodeString( msg, Message.HEADER_LENGTH + 74, 3, lastBuyer );
		encodeString( msg, Message.HEADER_LENGTH + 77, 3, lastSeller );
		// The count is taken from the list size, so it always matches the records written below;
		// it goes into a 3-digit field.
		encodeInt( msg, Message.HEADER_LENGTH + 80, 3, atBest.size() );
		encodeString( msg, Message.HEADER_LENGTH + 83, 11, bidPrice );
		encodeString( msg, Message.HEADER_LENGTH + 94, 11, askPrice );

		// Records start at HEADER_LENGTH + 105, which is ATBEST_START_POS shifted by the header.
		int index = Message.HEADER_LENGTH + 105;
		for( AtBest ab : atBest )
		{
			encodeString( msg, index, AtBest.FIRM_SIZE, ab.getFirm() );
			index += AtBest.FIRM_SIZE;
			encodeInt( msg, index, AtBest.VOLUME_SIZE, ab.getVolume() );
			index += AtBest.VOLUME_SIZE;
			// The cast narrows the char to its low byte.
			msg[ index++ ] = (byte) ab.getType();
		}
		
		// The returned index is the end of the last record, HEADER_LENGTH + 105 + 15*n; two
		// records give HEADER_LENGTH + 135, and none gives HEADER_LENGTH + 105.
		return index;
	}
	
	public boolean isFilteredOut(DingoFilter filter)
	{
		// Stops at the first test that matches; the contract is checked under the "Commodity" key
		// and the date under "Contract".
		return 	filter.isFilteredOut("Exchange", getExchange()) ||
				filter.isFilteredOut("Commodity", getContract()) ||
				filter.isFilteredOut("Contract", getDate()) ||
				filter.isMessageFilteredOut("57");
	}
	
	public void init() 
	{
		exchange 	= null;
		contract	= null;
		date		= null;
		
		lastBuyer 	= null;
		lastSeller 	= null;
		
		bidPrice 	= null;
		askPrice 	= null;
		
		// Clears the list in place, so a list handed in through setAtBest is emptied too.
		atBest.clear();
	}

	public void readMessage( byte[] msg ) throws MsgHandlerException
	{
		// These offsets are not header-shifted, so msg must begin at the 4-character message id.
		id = decodeInt( msg, 0, 4 );
		
		exchange = decodeString( msg, EXCHANGE_POS, EXCHANGE_SIZE );
		contract = decodeString( msg, CONTRACT_POS, CONTRACT_SIZE );
		date = decodeString( msg, CONTRACT_DATE_POS, CONTRACT_DATE_SIZE );
		
		lastBuyer = decodeString( msg, LAST_BUYER_POS, LAST_BUYER_SIZE );
		lastSeller = decodeString( msg, LAST_SELLER_POS, LAST_SELLER_SIZE );
		
		// The count is read before the prices but drives the loop after them; a count of n reads
		// n*15 bytes from offset 105, so the buffer must hold them.
		final int count = decodeInt( msg, NO_OF_ATBESTS_POS, NO_OF_ATBESTS_SIZE );
		
		bidPrice  = decodeString( msg, BID_PRICE_POS, BID_PRICE_SIZE );
		askPrice  = decodeString( msg, ASK_PRICE_POS, ASK_PRICE_SIZE );
		
		for( int i=0 ; i<count ; i++ )
		{
			AtBest record = new AtBest();
			record.setFirm( decodeString( msg, ATBEST_START_POS+(i * AtBest.AT_BEST_SIZE), AtBest.FIRM_SIZE ) );
			record.setVolume( decodeInt( msg, ATBEST_START_POS+(i * AtBest.AT_BEST_SIZE) + AtBest.VOLUME_POS, AtBest.VOLUME_SIZE ) );
			record.setType( (char)msg[ ATBEST_START_POS+(i * AtBest.AT_BEST_SIZE) + AtBest.TYPE_POS] );
			// Appends without clearing first, so a second read without init leaves the earlier
			// records in front.
			atBest.add(record);
		}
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
	public String getLastBuyer() {
		return lastBuyer;
	}
	public String getLastSeller() {
		return lastSeller;
	}
	public String getBidPrice() {
		return bidPrice;
	}
	public String getAskPrice() {
		return askPrice;
	}
	public List<AtBest> getAtBest() {
		return atBest;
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
	public void setLastBuyer(String lastBuyer) {
		this.lastBuyer = lastBuyer;
	}
	public void setLastSeller(String lastSeller) {
		this.lastSeller = lastSeller;
	}
	public void setBidPrice(String bidPrice) {
		this.bidPrice = bidPrice;
	}
	public void setAskPrice(String askPrice) {
		this.askPrice = askPrice;
	}
	public void setAtBest(List<AtBest> atBest) {
		this.atBest = atBest;
	}
}

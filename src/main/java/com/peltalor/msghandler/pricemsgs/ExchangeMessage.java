/*
 * Holds an exchange code and a text body in a fixed 504-byte layout: a 4-byte id, 10 bytes of
 * exchange and 490 of text, with both strings trimmed on read.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

/**
 * Text message sent by an exchange.
 */
public class ExchangeMessage extends Message {
	private String exchange;
	/**
	 * Equals 4 + EXCHANGE_SIZE + TEXT_SIZE.
	 */
	private static final int MESSAGE_SIZE = 504;
	private static final int EXCHANGE_POS = 4;
	private static final int EXCHANGE_SIZE = 10;
	private static final int TEXT_POS = 14;
	private static final int TEXT_SIZE = 490;

	private String text;

	public ExchangeMessage() {
		super(EXCHANGE_MESSAGE);
	}

	public String getExchange() {
		return exchange;
	}

	public String getText() {
		return text;
	}

    public void readMessage(byte[] message)
			throws MsgHandlerException {
		id = decodeInt(message, 0, 4);
		exchange = decodeString(message, EXCHANGE_POS, EXCHANGE_SIZE).trim();
		text = decodeString(message, TEXT_POS, TEXT_SIZE).trim();
	}

	// fields are written after the 2 byte header
	public int writeMessage(byte[] _byte) throws MsgHandlerException {
		// Uses the same layout as readMessage shifted two bytes past the header, so _byte needs
		// 506 bytes.
		encodeInt(_byte, 2, 4, id);
		encodeString(_byte, 2 + EXCHANGE_POS, EXCHANGE_SIZE, exchange);
		encodeString(_byte, 2 + TEXT_POS, TEXT_SIZE, text);
		return MESSAGE_SIZE;
	}

	@Override
    public boolean isFilteredOut(DingoFilter dingoFilter) {
        // Messages of this kind are never filtered.
        return false;
    }

    @Override
	public void init() {
		this.exchange = null;
		this.text = null;
	}
}

/*
 * Replays logged network traffic as if it were arriving on a socket. Each readMessage call loads
 * one logged record from the input stream into the inherited inBuffer and builds a Message from
 * the numeric id in its first four bytes. Handshaking does nothing, and writeMessage only
 * serializes into outBuffer without sending anything.
 */
package com.peltalor.msghandler;

import com.peltalor.msghandler.pricemsgs.IHandshakeMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * This MessageSocket implementation is used to simulate network events 
 * contained in a log file.
 *  
 */
public class LogMessageSocket extends MessageSocket {
	
	private final InputStream inputLog;
	
	public LogMessageSocket (final InputStream inputLog, final MessageLogger logger) {
		this.inputLog = inputLog;
		this.msgLogger = logger;
	}

	@Override
	public synchronized void dealWithHandshake(IHandshakeMessage oldHS)
			throws MsgHandlerException {
		
	}

	@Override
	public synchronized Message readMessage() throws Exception {
		final DingoLogHeader lh = MessageLogger.read(inBuffer, 0, inputLog);
		
		if (lh != null) {
			// The id is the first four bytes read as text and trimmed, so " 57" gives 57; a
			// non-numeric id throws NumberFormatException.
			String idStr = new String(inBuffer, 0, 4);
			idStr = idStr.trim();
			final int id = Integer.parseInt(idStr);
			Message m = MessageFactory.getInstance().getMessage(id);
			if (m != null) {
				m.setLength(lh.getLen());
				m.readMessage(inBuffer);
				m.setLogHeader(lh);
			} else {
				LOGGER.warn("Message with id " + id + " skipped");
			}
	
			// This is null both for an unknown id and when the log yields no header.
			return m;
		}
		return null;
	}

	@Override
	public void writeMessage(Message m) throws MsgHandlerException {
		synchronized (outBuffer) {
			m.writeMessage(outBuffer);
		}
	}

	@Override
	public void close() {
		try {
			inputLog.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getIpAddress() {
		return "logfile";
	}
	

}

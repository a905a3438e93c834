package com.peltalor.msghandler;

import com.peltalor.msghandler.pricemsgs.IHandshakeMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Base for sockets that carry framed price messages; subclasses supply the transport, and
 * msgLogger may stay null to turn off raw byte logging.
 */
public abstract class AbstractMessageSocket {

	/**
	 * The category is MessageSocket, so subclasses log under that name rather than their own.
	 */
	protected static final Logger logger = Logger.getLogger(MessageSocket.class);

	protected MessageLogger msgLogger;

	public AbstractMessageSocket() {
		super();
	}

	abstract public boolean isConnected();

	abstract public boolean isClosed();

	/**
	 * reads a complete message from the socket
	 * 
	 * @return The message (object)
	 * @throws Exception
	 */
	abstract public Message readMessage() throws Exception;

	/**
	 * @param message The message to be written to the socket
	 * @throws MsgHandlerException
	 */
	abstract public void writeMessage(Message message) throws MsgHandlerException;

	abstract public void close();

	abstract public String getIpAddress();

	abstract public void dealWithHandshake(IHandshakeMessage handshake) throws MsgHandlerException;

	abstract public String getOriginalMessage(Message message) throws Exception;

	/**
	 * Passes the given bytes to the message logger, if one is set.
	 */
	protected void logMessage(byte[] message, int offset, int len,
			MessageLogger.LogMessageTag tag) {
		// A null logger means raw logging is off; a failed log write is reported and never stops
		// message handling.
		if (msgLogger != null)
			try {
				msgLogger.log(message, offset, len, tag);
			} catch (IOException e) {
				logger.error(e);
			}
	}

}

package com.peltalor.api.japi;

import com.peltalor.util.Message;

import org.apache.log4j.Logger;

/**
 * Informational message about an exchange.
 * @see com.peltalor.util.Message
 */
public class JExchangeMessage extends Message {
	
	private static Logger logger = Logger.getLogger(JExchangeMessage.class);
	
	/**
	 * Creates an informational exchange message and logs it.
	 * 
	 * @param exchange     The exchange name.
	 * @param message      The message text.
	 */
	public JExchangeMessage(String exchange, String message)
	{
		// The text is shown with the exchange name in front, for example "LME: closed", and is
		// always sent at INFO severity.
		super(MessageSeverity.INFO, "Exchange", exchange + ": " + message);
		// Every message is also written to the log when it is created.
		logger.info("Logging exchange message: " + exchange + ": " + message);
	}
}

package com.peltalor.msghandler;

import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage;
import com.peltalor.msghandler.pricemsgs.ClientHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.ClientSyncMessage;
import com.peltalor.msghandler.pricemsgs.CompositePriceMsg;
import com.peltalor.msghandler.pricemsgs.DepthPriceMsg;
import com.peltalor.msghandler.pricemsgs.ExchangeMessage;
import com.peltalor.msghandler.pricemsgs.IndicativePriceMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.OperationalStatusMsg;
import com.peltalor.msghandler.pricemsgs.OrderDepthMessage;
import com.peltalor.msghandler.pricemsgs.PriceBlankingMessage;
import com.peltalor.msghandler.pricemsgs.PriceSettlementMsg;
import com.peltalor.msghandler.pricemsgs.PriceTypeMessage;
import com.peltalor.msghandler.pricemsgs.ServerHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.SubscriptionBroadcastMessage;
import com.peltalor.msghandler.pricemsgs.SubscriptionMessage;
import com.peltalor.msghandler.pricemsgs.VariableDepthMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class creates references to unique Message instances.
 *  
 */
public class MessageFactory {

	
	// in millisecond
	private static int handshakeInterval = 5000;
	
	// in millisecond
	private static int handshakeTimeout = 15000;
	
	// in millisecond
	private static int reconnectionInterval = 1000;
	
	/**
	 * One template instance per id; getMessage and uniqueMessage build fresh instances of the
	 * same class.
	 */
	private static final Map<Integer, Message> MESSAGE_MAP = new HashMap<>();
	
	private static final Logger LOGGER = Logger.getLogger(MessageFactory.class);
	
	/**
	 * Created before the static block runs, which is harmless because the constructor touches no
	 * static state.
	 */
	private static final MessageFactory INSTANCE = new MessageFactory();

	static {
		MESSAGE_MAP.put(56, createMessage(56, DepthPriceMsg.class));
		MESSAGE_MAP.put(57, createMessage(57, AtBestPriceMessage.class));
		MESSAGE_MAP.put(65, createMessage(65, VariableDepthMessage.class));
		// Both ids of a pair share a class; the id passed in is what tells them apart when
		// written.
		MESSAGE_MAP.put(66, createMessage(66, ClientHandshakeMsg.class));
		MESSAGE_MAP.put(67, createMessage(67, ClientHandshakeMsg.class));
		MESSAGE_MAP.put(84, createMessage(84, CompositePriceMsg.class));
		MESSAGE_MAP.put(85, createMessage(85, PriceSettlementMsg.class));
		MESSAGE_MAP.put(86, createMessage(86, PriceTypeMessage.class));
		MESSAGE_MAP.put(201, createMessage(201, ClientSyncMessage.class));
		MESSAGE_MAP.put(202, createMessage(202, SubscriptionMessage.class));
		MESSAGE_MAP.put(203, createMessage(203, SubscriptionMessage.class));
		MESSAGE_MAP.put(206, createMessage(206, SubscriptionBroadcastMessage.class));
		MESSAGE_MAP.put(207, createMessage(207, SubscriptionBroadcastMessage.class));
		MESSAGE_MAP.put(210, createMessage(210, SubscriptionMessage.class));
		MESSAGE_MAP.put(211, createMessage(211, SubscriptionMessage.class));
		MESSAGE_MAP.put(340, createMessage(340, OperationalStatusMsg.class));
		MESSAGE_MAP.put(345, createMessage(345, ExchangeMessage.class));
		MESSAGE_MAP.put(556, createMessage(556, ServerHandshakeMsg.class));
		MESSAGE_MAP.put(557, createMessage(557, ServerHandshakeMsg.class));
		MESSAGE_MAP.put(806, createMessage(806, PriceBlankingMessage.class));
		MESSAGE_MAP.put(810, createMessage(810, IndicativePriceMessage.class));
		MESSAGE_MAP.put(812, createMessage(812, OrderDepthMessage.class));
		MESSAGE_MAP.put(813, createMessage(813, OrderDepthMessage.class));
	}

	private MessageFactory() {
	}

	/**
	 * Returns null if clazz is null or reflection fails, and the failure is only logged.
	 */
	private static Message createMessage(final int id, final Class<? extends Message> clazz) {
		Message message = null;
		if (clazz != null) {
			try {
				// Each message class needs a public no-argument constructor for this to succeed.
				message = clazz.newInstance();
				message.setID(id);
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Unable to create message", e);
			}	
		}
		return message;
	}
	
	/**
	 * Builds a fresh instance for the id; an id not in the map makes get return null and getClass
	 * throws NullPointerException.
	 */
	public Message uniqueMessage(final int id) {
		return createMessage(id, MESSAGE_MAP.get(id).getClass());
	}

	/**
	 * Returns a fresh instance reset by init(), or null for an unknown id; concurrent readers
	 * of the same id each get their own object.
	 */
	public Message getMessage(final int id) {
		Message template = MESSAGE_MAP.get(id);
		Message message = template == null ? null : createMessage(id, template.getClass());
		if (message != null) {
			message.init();
		}
		return message;
	}

	/**
	 * Get the interval between handshakes (in millisecond)
	 * @return the handshakeInterval
	 */
	public static int getHandshakeInterval() {
		return handshakeInterval;
	}

	/**
	 * Set the interval between handshakes (in millisecond)
	 * @param freq the handshakeInterval to set
	 */
	public static void setHandshakeInterval(final int freq) {
		handshakeInterval = freq;
	}

	/**
	 * Get the handshake timeout (in millisecond)
	 * @return the handshakeTimeout
	 */
	public static int getHandshakeTimeout() {
		return handshakeTimeout;
	}

	/**
	 * Set the handshake timeout (in millisecond)
	 * @param handshakeTimeout the handshakeTimeout to set
	 */
	public static void setHandshakeTimeout(final int handshakeTimeout) {
		MessageFactory.handshakeTimeout = handshakeTimeout;
	}

	/**
	 * Get the reconnectionInterval (in millisecond)
	 * 
	 * @return the reconnectionInterval
	 */
	public static int getReconnectionInterval() {
		return reconnectionInterval;
	}

	/**
	 * Set the reconnectInterval (in millisecond)
	 * 
	 * @param reconnectInterval
	 *            the reconnectionInterval to set
	 */
	public static void setReconnectionInterval(final int reconnectInterval) {
		// Only intervals above 1000 ms are accepted
		if (reconnectInterval > 1000) {
			MessageFactory.reconnectionInterval = reconnectInterval;
		}
	}

	/**
	 * Get an instance of MessageFactory.
	 * 
	 * @return the shared MessageFactory
	 */
	public static MessageFactory getInstance() {
		return INSTANCE;
	}
}

package com.peltalor.api.demo;

import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.msghandler.AbstractMessageSocket;
import com.peltalor.msghandler.MessageFactory;
import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.msghandler.pricemsgs.IHandshakeMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.SubscriptionMessage;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * The demo implementation of a price socket.
 */
public class DemoPriceMessageSocket extends AbstractMessageSocket {
	
	/** Logger. */
	protected static final Logger logger = Logger.getLogger(DemoPriceMessageSocket.class);
	
	private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
	
	/**
	 * Registers with the order generator and loads the whole price file into the queue before the
	 * constructor returns.
	 */
	public DemoPriceMessageSocket(MessageLogger msgLogger) throws SocketException {
		this.msgLogger = msgLogger;
		DemoOrderGenerator.getInstance().setDemoPriceSocket(this);
		getPriceMessages();
	}
	
	@Override
	public Message readMessage() throws Exception {
		// Blocks until a message is queued, either from the file or through addMessage.
		return queue.take();
	}
	
	@Override
	public void writeMessage(Message m) throws MsgHandlerException {
		// Messages are ignored until the order generator has a session.
		Session demoSession = DemoOrderGenerator.getInstance().getSession();
		if (demoSession != null) {
			if (m instanceof SubscriptionMessage) {
				SubscriptionMessage sm = (SubscriptionMessage) m;
				Tradable t = getTradable(sm.getExchange(), sm.getContract(), sm.getDate());
				// message id 202 activates the tradable, others deactivate it
				DemoOrderGenerator.getInstance().activateTradable(t, (m.getID() == 202));
				// update prices for the tradable
				demoSession.getOrderManager().updatePrices(t);
			}
		}
	}

	@Override
	public void dealWithHandshake(IHandshakeMessage oldHS) throws MsgHandlerException {
	}
	
	/**
	 * This socket has no real connection, so it always reports itself as connected and open.
	 */
	@Override
	public boolean isConnected() {
		return true;
	}
	
	@Override
	public boolean isClosed() {
		return false;
	}
	
	@Override
	public String getIpAddress() {
		return "DEMO";
	}
	
	@Override
	public synchronized void close() {
	}
	
	@Override
	public String getOriginalMessage(Message m) throws Exception {
		return null;
	}
	
	public void addMessage(Message m) {
		queue.add(m);
	}
	
	/**
	 * Gets the tradable for a set of code parts
	 * @param exchange The exchange code
	 * @param commodity The commodity code
	 * @param date The date
	 * @return The tradable
	 */
	private Tradable getTradable(String exchange, String commodity, String date) {
		// Builds the code as "exchange/commodity/date", the same form as
		// DemoTradable.getTradableCode.
		StringBuilder code = new StringBuilder();
		code.append(exchange);
		code.append('/');
		code.append(commodity);
		code.append('/');
		code.append(date);
		
		return DemoOrderGenerator.getInstance().getSession().getRefDataManager().getTradableFromCode(code.toString());
	}
	
	/**
	 * Read price messages from file and add it to a queue.
	 * Use {@link #readMessage()} to read the messages from this queue.
	 */
	private void getPriceMessages() {
		// Any read error is only logged, leaving whatever was queued before the failure.
		try {
			FileReader fileReader = new FileReader(DemoContext.INSTANCE.getPddFile());
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = null;
			Message priceMessage = null;
			
			while ((line = bufferedReader.readLine()) != null) {
				priceMessage = getPriceMessage(line);
				if (priceMessage != null) {
					queue.add(priceMessage);
				}
			}
			bufferedReader.close();
		} catch (Exception e) {
			logger.error("Error while reading " + DemoContext.INSTANCE.getPddFile());
		}
	}
	
	/**
	 * Converts a price message from a text line to a real {@link Message}
	 * object
	 * 
	 * @param message
	 *            The message
	 * @return A price message
	 */
	private Message getPriceMessage(String message) {
		String actualMessage = null;
		Message priceMessage = null;
		
		try {
			// Only lines whose "recd" marker is past the first character are parsed. The payload
			// follows the first space after the marker, and its first four characters hold the
			// numeric message id.
			int recdLocation = message.indexOf("recd");
			
			// Filter out just the actual price message sent in pdd.
			if (recdLocation > 0) {
				message = message.substring(recdLocation);
				actualMessage = message.substring(message.indexOf(" ") + 1);
				int intId = Integer.parseInt(actualMessage.substring(0, 4).trim());
				int msgLen = actualMessage.length();
				priceMessage = MessageFactory.getInstance().uniqueMessage(intId);
				byte data[] = actualMessage.getBytes();	
				if (priceMessage != null) {
					priceMessage.setLength(msgLen);
					priceMessage.setReceivedTime(System.nanoTime());
					priceMessage.readMessage(data);
				} else {
					logger.warn("Message with id "+intId +" skipped");
				}
			}
		} catch (Exception e) {
			// Malformed lines yield null and are skipped by the caller.
			priceMessage = null;
		}
		return priceMessage;
	}
	
}

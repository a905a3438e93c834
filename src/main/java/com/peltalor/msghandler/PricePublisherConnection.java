package com.peltalor.msghandler;

import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.ServerHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.ServerSyncMessage;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.dingo.MessageLogger;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Subclass of ConnectionThread to handle messaging regarding a connection to an
 * exchange.
 *  
 */

public class PricePublisherConnection extends ConnectThread {

	private static final Logger logger = Logger.getLogger(PricePublisherConnection.class);
	/**
	 * Link id sent in every sync message from this connection.
	 */
	private final String LINK_ID = "ESA";
	private AbstractMessageSocket soc;
	private String id;
	private int majorVersion;
	private int minorVersion;

	/**
	 * Construct a new exchange connection
	 * 
	 * @param addresses
	 * @param ssl
	 * @param msgLogger
	 * @param id
	 * @param majorVersion
	 * @param minorVersion
	 */
	public PricePublisherConnection(final List<AddressAndPort> addresses, final boolean ssl, final MessageLogger msgLogger, final String id, final int majorVersion,
			final int minorVersion) {

		super(addresses, ssl, msgLogger);

		this.id = id;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * The sync message goes first, then a handshake, and only after both writes is the link marked
	 * connected.
	 */
	@Override
	public void handleConnection(final AbstractMessageSocket soc) {

		this.soc = soc;

		try {
			// Send the synchronise message
			sendSyncMessage();

			// Send the handshake message to the remote site
			soc.writeMessage(new ServerHandshakeMsg());

			bConnected = true;
			// mark this connection as active
			fireConnectionChangeEvent(0);

			while (bConnected && soc.isConnected()) {
				final Message m = soc.readMessage();
				// These will be handshake messages
				// as other message types are not expected.
				if (m != null) {
					// 557 is the handshake id, the only type expected on this link; anything else
					// is logged and ignored.
					if (m.getID() == 557) {
						// Do not process the message here, just
						// deal with the handshake.
						soc.dealWithHandshake((ServerHandshakeMsg) m);
					} else {
						logger.error("Unexpectedn pdd message (id = " + m.getID() + ")");
					}
				}
			}
		} catch (final Exception e) {
			bConnected = false;
			logger.error("Exception in handleConnection ", e);
		}
		// Close the socket and report the disconnection.
		if (soc != null && !soc.isClosed()) {
			soc.close();
			fireConnectionChangeEvent(1);
		}
	}

	/**
	 * Send a message to the remote Exchange
	 * 
	 * @param message
	 *            The message to be sent
	 * @throws MsgHandlerException
	 */
	public void sendMessage(final Message message) throws MsgHandlerException {
		// Sending before handleConnection has set soc and connected throws here rather than a
		// NullPointerException.
		if (bConnected) {
			try {
				soc.writeMessage(message);
			} catch (final MsgHandlerException e) {
				// If we are unable to write a message
				// it probably means that the exchange has
				// disconnected but we have not been informed
				// yet so mark this connection as dead anyway.
				bConnected = false;
				throw e;
			}
		} else {
			throw new MsgHandlerException("Not connected");
		}
	}

	/**
	 * Send the synchronise message describing this link.
	 */
	protected void sendSyncMessage() throws MsgHandlerException {
		final ServerSyncMessage msg = new ServerSyncMessage();
		msg.setExchange(id);
		msg.setMajorVersion(majorVersion);
		msg.setMinorVersion(minorVersion);
		msg.setLive(getEnvironmentType().isLive());
		msg.setLinkId(LINK_ID);
		msg.setHandshakeInterval(MessageFactory.getHandshakeInterval());
		msg.setHandshakeTimeout(MessageFactory.getHandshakeTimeout());
		soc.writeMessage(msg);
	}
}

package com.peltalor.stas;

import com.peltalor.stas.eos.EndOfEOS;
import com.peltalor.stas.eos.EndOfEOSDataSync;
import com.peltalor.stas.eos.SODNLVAdjustment;
import com.peltalor.stas.eos.StartOfEOS;
import com.peltalor.stas.eos.StartOfEOSDataSync;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * StasObjectFactory is a singleton object that is responsible for constructing individual StasObject
 * instances.
 *
 */
public class StasObjectFactory {

	/** The one and only instance of StasObjectFactory. */
	private static StasObjectFactory instance = new StasObjectFactory();

	/** The factory registry, maps message ids to message handlers. */
	private Map<String, MessageHandler> handlers = new HashMap<>();

	/**
	 * Initialises the factory with all registered StasObject message handlers.
	 */
	private StasObjectFactory () {
		// Registration runs inside the private constructor, so the map is fully populated before
		// the eagerly created singleton can be returned by getInstance.
		registerAllMessageHandlers();
	}

	/**
	 * Returns the one and only instance of StasObjectFactory.
	 *
	 * @return the one and only instance of StasObjectFactory.
	 */
	public static StasObjectFactory getInstance() {
		// The instance is built during class initialisation, which the JVM runs once, so every
		// caller gets the same fully registered factory.
		return instance;
	}

	/**
	 * Registers all message handlers.
	 */
	private void registerAllMessageHandlers() {
		// Each handler is keyed by its message id, so a later registration with the same id
		// replaces the earlier one; HandshakeSTAS is registered twice here and the second put
		// simply overwrites the first with the same handler.
		registerMessageHandler(StasOrderInfo.MESSAGE_HANDLER);
		registerMessageHandler(StasExchange.MESSAGE_HANDLER);
		registerMessageHandler(StasExchange.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasExchange.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasTraderAccount.MESSAGE_HANDLER);
		registerMessageHandler(StasTraderAccount.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasTraderAccount.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasContract.MESSAGE_HANDLER);
		registerMessageHandler(StasContract.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasContract.MESSAGE_HANDLER_DEL);
		registerMessageHandler(STASContractDate.MESSAGE_HANDLER);
		registerMessageHandler(STASContractDate.MESSAGE_HANDLER_UPD);
		registerMessageHandler(STASContractDate.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasOrderType.MESSAGE_HANDLER);
		registerMessageHandler(StasOrderType.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasOrderType.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasCurrency.MESSAGE_HANDLER);
		registerMessageHandler(StasCurrency.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasCurrency.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasRating.MESSAGE_HANDLER);
		registerMessageHandler(StasRatingException.MESSAGE_HANDLER);
		registerMessageHandler(StasRatingException.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasRatingException.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasFill.MESSAGE_HANDLER);
		registerMessageHandler(StasPreAllocatedOrderIDs.MESSAGE_HANDLER);
		registerMessageHandler(HandshakeSTAS.MESSAGE_HANDLER);
		registerMessageHandler(DownloadComplete.MESSAGE_HANDLER);
		registerMessageHandler(LoginFailed.MESSAGE_HANDLER);
		registerMessageHandler(ForcedLogout.MESSAGE_HANDLER);
		registerMessageHandler(LoginSucceeded.MESSAGE_HANDLER);
		registerMessageHandler(HandshakeSTAS.MESSAGE_HANDLER);
		registerMessageHandler(StasPrice.MESSAGE_HANDLER);
		registerMessageHandler(StasStrategyCreationFailed.MESSAGE_HANDLER);
		registerMessageHandler(StasStrategyCreationOk.MESSAGE_HANDLER);
		registerMessageHandler(StasPosition.MESSAGE_HANDLER_SOD);
		registerMessageHandler(StasPosition.MESSAGE_HANDLER_SOD_UPD);
		registerMessageHandler(StasPosition.MESSAGE_HANDLER_SOD_DEL);
		registerMessageHandler(ReportDownloadComplete.MESSAGE_HANDLER);
		registerMessageHandler(StasUserMessage.MESSAGE_HANDLER);
		registerMessageHandler(StasGTStatusUpdate.MESSAGE_HANDLER);
		registerMessageHandler(ReportRequest.MESSAGE_HANDLER);
		registerMessageHandler(StrategyCreation.MESSAGE_HANDLER);
		registerMessageHandler(HandshakeAPI.MESSAGE_HANDLER);
		registerMessageHandler(ApiAmendOrder.MESSAGE_HANDLER);
		registerMessageHandler(ApiCancelOrder.MESSAGE_HANDLER);
		registerMessageHandler(ApiNewOrder.MESSAGE_HANDLER);
		registerMessageHandler(ApiNewExtendedOrder.MESSAGE_HANDLER);
		registerMessageHandler(APIActivateOrder.MESSAGE_HANDLER);
		registerMessageHandler(APIDeactivateOrder.MESSAGE_HANDLER);
		registerMessageHandler(PreAllocatedOrderIdsReq.MESSAGE_HANDLER);
		registerMessageHandler(Login.MESSAGE_HANDLER);
		registerMessageHandler(StasPriceSubscription.MESSAGE_HANDLER);
		registerMessageHandler(PriceChange.MESSAGE_HANDLER);
		registerMessageHandler(PriceUpdate.MESSAGE_HANDLER);
		registerMessageHandler(PrismStopOrder.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateCreate.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateAmend.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateDelete.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplate.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplate.MESSAGE_HANDLER_UPD);
		registerMessageHandler(PrismTemplate.MESSAGE_HANDLER_DEL);
		registerMessageHandler(PrismTemplateCreationSuccess.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateCreationFailure.MESSAGE_HANDLER);
		// The end-of-session handlers come last, but order only matters when two handlers share an
		// id, in which case the last one registered wins.
		registerMessageHandler(StartOfEOS.MESSAGE_HANDLER);
		registerMessageHandler(StartOfEOSDataSync.MESSAGE_HANDLER);
		registerMessageHandler(SODNLVAdjustment.MESSAGE_HANDLER);
		registerMessageHandler(EndOfEOSDataSync.MESSAGE_HANDLER);
		registerMessageHandler(EndOfEOS.MESSAGE_HANDLER);
	}

	/**
	 * Registers the given message handler with the factory.
	 *
	 * @param mh the message handler to register.
	 */
	private void registerMessageHandler(MessageHandler mh) {
		// The map is written only from the constructor, so later lookups are read-only.
		handlers.put(mh.getMessageId(), mh);
	}

	/**
	 * Creates and returns a StasObject instance using messages read from the given
	 * ReadableByteChannel.  This method will block until either a complete message
	 * is read, End Of Stream is read, or an exception is thrown.
	 *
	 * @param channel the channel to read message data from.
	 * @return a StasObject instance created using messages read from the given
	 * ReadableByteChannel.
	 * @throws IOException e.
	 * @throws UnknownStasObjectException e.
	 */
	public StasObject createStasObjectFromChannel(ReadableByteChannel channel) throws IOException
			,UnknownStasObjectException {
		// The null second argument is passed through unchanged to the reader; the call blocks
		// until a full message, end of stream or an exception.
		StasMessage msg = StasMessageIoUtils.readMessageFromChannel(channel, null); // Blocks here
		// All three entry points converge on the same lookup, so a message id resolves to the same
		// handler whatever the source.
		return createStasObjectFromStasMessage(msg);
	}

	/**
	 * Creates and returns a StasObject instance using messages read from the given
	 * String.
	 *
	 * @param str the String to read message data from.
	 * @return a StasObject instance created using messages read from the given
	 * String.
	 * @throws IOException e.
	 * @throws UnknownStasObjectException e.
	 */
	public StasObject createStasObjectFromString(String str) throws IOException
			,UnknownStasObjectException {
		StasMessage msg = StasMessageIoUtils.readMessageFromString(str, null);
		return createStasObjectFromStasMessage(msg);
	}

	/**
	 * Creates and returns a StasObject instance using messages read from the given
	 * byte[].
	 *
	 * @param bytes the bytes to read message data from.
	 * @param offset e.
	 * @param length e.
	 * @return a StasObject instance created using messages read from the given
	 * byte[].
	 * @throws IOException e.
	 * @throws UnknownStasObjectException e.
	 */
	public StasObject createStasObjectFromByteArray(byte[] bytes, int offset, int length) throws IOException
			,UnknownStasObjectException {
		StasMessage msg = StasMessageIoUtils.readMessageFromByteArray(bytes, offset, length, null);
		return createStasObjectFromStasMessage(msg);
	}

	/**
	 * Creates and returns a StasObject instance from the given StasMessage.
	 *
	 * @param msg the StasMessage to create the StasObject from.
	 * @return a StasObject instance from the given StasMessage.
	 * @throws UnknownStasObjectException e.
	 */
	private StasObject createStasObjectFromStasMessage(StasMessage msg) throws UnknownStasObjectException {
		// An unknown "Msg" id fails here, before any handler is asked to build an object.
		MessageHandler handler = getHandler(msg);
		StasObject obj = handler.getStasObject(msg);
		// A registered handler may still return null for a message it cannot turn into an object;
		// that is reported the same way as an unknown id, so callers cannot tell the two cases
		// apart.
		if (obj == null)
			throw new UnknownStasObjectException();
		return obj;
	}

	/**
	 * Returns the MessageHandler that can handle the given StasMessage
	 *
	 * @param message the StasMessage to find the appropriate handler for.
	 * @return the MessageHandler that can handle the given StasMessage
	 * @throws UnknownStasObjectException thrown if no appropriate handler can be found.
	 */
	private MessageHandler getHandler(StasMessage message) throws UnknownStasObjectException {
		// The "Msg" field is the registry key; a message without it yields a null id, which
		// matches no registered handler and so throws.
		String messageId = message.getValue("Msg");
		MessageHandler handler = handlers.get(messageId);
		if (handler == null)
			throw new UnknownStasObjectException();
		return handler;
	}

	/**
     * Exception that is thrown if a StasObject corresponding to a given message
     * cannot be found.
     */
	public static class UnknownStasObjectException extends Exception {}
}

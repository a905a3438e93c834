/*
 * Routes incoming messages to receivers by the value of their Msg field, using a map filled by one
 * of the register methods before messages arrive. For a MessageHandler, the message is first
 * turned into a StasObject. The highest order and reference sequence numbers seen are then updated
 * from it, and only after that is newObject called, so code in the handler already sees the new
 * maxima through the getters. Other receivers get the raw message via newMessage. The queue also
 * counts every message passed to addMessage, and it stores a database and a name that it does not
 * use itself.
 */
package com.peltalor.stas;

import com.peltalor.stas.eos.EndOfEOS;
import com.peltalor.stas.eos.EndOfEOSDataSync;
import com.peltalor.stas.eos.SODNLVAdjustment;
import com.peltalor.stas.eos.StartOfEOS;
import com.peltalor.stas.eos.StartOfEOSDataSync;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MessageQueue {

	/**
	 * Counts every call to addMessage, including messages with no receiver or no built object.
	 */
	private int messageCount = 0;
	/**
	 * Keyed by each receiver's getMessageId, holding one receiver per id.
	 */
	private Map<String, MessageReceiver> handlers = new HashMap<>();
	/**
	 * Both sequence numbers start at -1, so the first object with a value of 0 or more raises
	 * them; the reset methods set 0 instead.
	 */
	private long orderSequenceNumber = -1;
	private long refSequenceNumber = -1;
	private String stasDatabase = null;
	private String stasName = null;
	private Logger logger = Logger.getLogger(MessageQueue.class);

	/**
	 * Client-side set. An id registered again maps to whichever receiver came last, so the
	 * repeated HandshakeSTAS entry leaves the same single mapping.
	 */
	public void registerForClientUse() {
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
		registerMessageHandler(STASOptionGroup.MESSAGE_HANDLER);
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
		registerMessageHandler(PrismTemplate.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplate.MESSAGE_HANDLER_UPD);
		registerMessageHandler(PrismTemplate.MESSAGE_HANDLER_DEL);
		registerMessageHandler(PrismTemplateCreationSuccess.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateCreationFailure.MESSAGE_HANDLER);
		registerMessageHandler(StartOfEOS.MESSAGE_HANDLER);
		registerMessageHandler(StartOfEOSDataSync.MESSAGE_HANDLER);
		registerMessageHandler(SODNLVAdjustment.MESSAGE_HANDLER);
		registerMessageHandler(EndOfEOSDataSync.MESSAGE_HANDLER);
		registerMessageHandler(EndOfEOS.MESSAGE_HANDLER);
		registerMessageHandler(TraderAccountGroupTraderAccountMapping.MESSAGE_HANDLER);
		registerMessageHandler(TraderAccountGroupUserMapping.MESSAGE_HANDLER);
		registerMessageHandler(TraderAccountGroupTraderAccountPair.MESSAGE_HANDLER_INS);
		registerMessageHandler(TraderAccountGroupTraderAccountPair.MESSAGE_HANDLER_DEL);
		registerMessageHandler(TraderAccountGroupUserPair.MESSAGE_HANDLER_INS);
		registerMessageHandler(TraderAccountGroupUserPair.MESSAGE_HANDLER_DEL);
		registerMessageHandler(PatsUser.MESSAGE_HANDLER);
		registerMessageHandler(PatsUser.MESSAGE_HANDLER_UPD);
		registerMessageHandler(PatsUser.MESSAGE_HANDLER_DEL);
		registerMessageHandler(ContractCategoryContractMapping.MESSAGE_HANDLER);
		registerMessageHandler(ContractCategoryTraderAccountMapping.MESSAGE_HANDLER);
		registerMessageHandler(UserAttribute.MESSAGE_HANDLER_INS);
		registerMessageHandler(UserAttribute.MESSAGE_HANDLER_DEL);
		registerMessageHandler(StasOrderTypeConfig.MESSAGE_HANDLER_INS);
		registerMessageHandler(StasOrderTypeConfig.MESSAGE_HANDLER_UPD);
		registerMessageHandler(StasOrderTypeConfig.MESSAGE_HANDLER_DEL);
	}

	/**
	 * Server-side set; calling another register method on the same queue only adds or replaces map
	 * entries.
	 */
	public void registerForServerUse() {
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
		registerMessageHandler(PrismTemplateCreate.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateAmend.MESSAGE_HANDLER);
		registerMessageHandler(PrismTemplateDelete.MESSAGE_HANDLER);
	}

	/**
	 * Registers only the fill and order-info handlers, both of which are also in the client set.
	 */
	public void registerForControlServerUse() {
		registerMessageHandler(StasFill.MESSAGE_HANDLER);
		registerMessageHandler(StasOrderInfo.MESSAGE_HANDLER);
	}

	/**
	 * Returns null when the message has no Msg field or when no receiver is registered for its id.
	 */
	public MessageReceiver getReceiver(StasMessage m) {
		String messageId = m.getValue("Msg");
		if (messageId == null) {
			return null;
		}
		return handlers.get(messageId);
	}

	/**
	 * An unknown id is logged as a warning and dropped after the count is raised. A handler whose
	 * getStasObject returns null also drops the message, without a log entry.
	 */
	public void addMessage(StasMessage m, StasConnection connection) {
		messageCount++;
		MessageReceiver mr = getReceiver(m);

		if (mr == null) {
			logger.warn("Unhandled message: Msg=" + m.getValue("Msg"));
			return;
		}

		if (mr instanceof MessageHandler) {
			// The cast erases the handler's destination type so the object it built can be passed
			// back to the same handler.
			@SuppressWarnings("unchecked")
			MessageHandler<StasObject> handler = (MessageHandler<StasObject>) mr;
			StasObject object = handler.getStasObject(m);
			if (object != null) {
				updateSequenceNumbers(object);
				handler.newObject(object, connection);
			}
		} else {
			mr.newMessage(m, connection);
		}
	}

	/**
	 * Keeps a running maximum of each number independently; for example, order numbers 5, 3, 8
	 * leave 8, and a value equal to the current one changes nothing.
	 */
	private void updateSequenceNumbers(StasObject stasObject) {
		if (stasObject.getOrderSequenceNumber() > orderSequenceNumber) {
			orderSequenceNumber = stasObject.getOrderSequenceNumber();
		}

		if (stasObject.getReferenceSequenceNumber() > refSequenceNumber) {
			refSequenceNumber = stasObject.getReferenceSequenceNumber();
		}

	}

	/**
	 * Replaces any receiver already mapped to the same id.
	 */
	public void registerMessageHandler(MessageReceiver mh) {
		handlers.put(mh.getMessageId(), mh);
	}

	public long getOrderSequenceNumber() {
		return orderSequenceNumber;
	}

	public long getReferenceSequenceNumber() {
		return refSequenceNumber;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setStasDatabase(String sb) {
		this.stasDatabase = sb;
	}

	public String getStasDatabase() {
		return this.stasDatabase;
	}

	public void setStasName(String name) {
		this.stasName = name;
	}

	public String getStasName() {
		return this.stasName;
	}

	/**
	 * Sets 0, not the -1 start value, so a later object with sequence number 0 does not raise it.
	 */
	public void resetOrderSequenceNumber() {
		this.orderSequenceNumber = 0;
	}

	public void resetReferenceSequenceNumber() {
		this.refSequenceNumber = 0;
	}

	public void resetMessageCount() {
		this.messageCount = 0;
	}
	
	/**
	 * Overwrites the tracked value directly; later objects can still raise it but never lower it.
	 */
	public void setReferenceSequenceNumber(long refSequence) {
		this.refSequenceNumber = refSequence;
	}
	
	public void setOrderSequenceNumber(long refSequence) {
		this.orderSequenceNumber = refSequence;
	}
}

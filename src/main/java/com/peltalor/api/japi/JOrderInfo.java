/*
 * Builds an API order record from a STAS order message, or copies one from another OrderInfo. The
 * STAS constructor resolves the tradable and order type first, then fills in prices, states,
 * open/close code, extra order fields, iceberg settings, algo values and asset allocation details.
 * It then passes itself to JOrder or JBatchOrder through updateOrder. The nested OrderInfoUpdater
 * listens for StasOrderInfo messages on the session's connection, builds one record per non-report
 * message and notifies the session. Each registered updater has to be started before it receives
 * messages.
 */
package com.peltalor.api.japi;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.Apim;
import com.peltalor.api.AssetAllocationInfo;
import com.peltalor.api.BuySell;
import com.peltalor.api.ExtraOrderField;
import com.peltalor.api.InactiveType;
import com.peltalor.api.OrderHistoryRecord;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.ExtraOrderFieldManager;
import com.peltalor.api.common.ExtraOrderFieldsDescription;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JOrderInfo extends OrderInfo {
	private static Logger logger = Logger.getLogger(JOrderInfo.class);
	private String parentOrderId;
	private String clientID;
	private String senderLocationID;
	/**
	 * Kept exactly as STAS sent them, unlike price and price2, which are parsed through the
	 * tradable's price format.
	 */
	private String rawPrice;
	private String rawPrice2;
	private Price icsNearLegPrice;
	private Price icsFarLegPrice;
	private String bigReference;
	/**
	 * These three are filled as a side effect of getStasFieldFor while createExtraOrderFields
	 * runs, not set directly by the constructor.
	 */
	private String exAccClass;
	private String bofID;
	private String badgeNumber;
	private Apim apim;
	private String apimUser;

	/**
	 * Throws IllegalArgumentException when the contract date code matches no tradable;
	 * OrderInfoUpdater catches this, logs it and drops the message.
	 */
	protected JOrderInfo(JSession session, StasOrderInfo data) {
		JRefDataManager refDataMgr = session.getRefDataManager();
		patsId = data.getOrderId();
		// A value of -1 means STAS did not supply it, so the inherited default is left alone;
		// actualLots and amountRequested below follow the same rule.
		if (data.getTargetLots() != -1) {
			lots = data.getTargetLots();
		}
		String account = data.getTraderAccount();
		traderAccount = refDataMgr.getTraderAccount(account);
		timeExchangeAck = data.getTimeExchangeAcknowledged();
		timeExchangeReceived = data.getTimeExchangeReceived();
		timeHostReceived = data.getTimeHostReceived();
		timeSent = data.getTimeSent();
		user = data.getUser();
		orderHistoryPos = data.getOrderHistoryPos();
		orderRoute = data.getOrderRoute();

		String tradableKey = data.getContractDateCode();
		Tradable tradable = refDataMgr.getTradableFromCode(tradableKey);
		if (tradable == null) {
			throw new IllegalArgumentException("Could not find tradable " + tradableKey);
		}
		// Unknown order type ids are created on the fly and added to the exchange, so later orders
		// with the same id reuse that instance. Id 202 becomes a BrokerInterventionOrderType,
		// which stops populateAlgoValues from parsing algo values.
		int orderTypeId = data.getOrderTypeId();
		orderType = tradable.getExchange().getOrderType(orderTypeId);
		if (orderType == null) {
			String orderTypeName = data.getOrderType();
			if (data.getOrderTypeId() == 202) {
				orderType = new BrokerInterventionOrderType(orderTypeName, data.getExchange(),
						data.getOrderTypeId());
			} else {
				orderType = new JOrderType(orderTypeName, data.getExchange(), orderTypeId);
			}
			((JExchange) tradable.getExchange()).addOrderType(orderType);
		}
		gtd = data.getGoodTillDate();
		syomsTriggerTime = data.getSyomsTriggerTime();
		syomsPriority = data.getSyomsPriority();
		reason = data.getReason();
		// Both current and previous states are converted with the same order type, reason and
		// inactive flag, so a previous state of 3 also becomes 25 when the order is inactive now.
		orderState = convertOrderState(data.getOrderState(), orderType, reason,
				data.isInactive());
		previousOrderState = convertOrderState(data.getPreviousOrderState(), orderType, reason,
				data.isInactive());
		substate = data.getSubOrderState();
		sequence = data.getOrderSequenceNumber();
		BuySell buySell;
		// Any side other than BUY, SELL or TWO_SIDED, including null, is treated as CROSS.
		if (data.getSide() == OrderSide.BUY) {
			buySell = BuySell.BUY;
		} else if (data.getSide() == OrderSide.SELL) {
			buySell = BuySell.SELL;
		} else if (data.getSide() == OrderSide.TWO_SIDED) {
			buySell = BuySell.TWO_SIDED;
		} else {
			buySell = BuySell.CROSS;
		}
		filledLots = data.getFilledLots();
		averagePrice = data.getAveragePrice();
		// Only strategies of type 8 keep averagePriceValid as inherited; every other strategy type
		// marks the average price invalid.
		if (tradable instanceof JStrategy) {
			JStrategy strategy = (JStrategy) tradable;
			if (strategy.getStrategyType() != 8) {
				averagePriceValid = false;
			}
		}

		exchangeOrderId = data.getExchangeID();
		if (tradable != null) {
			AbstractPriceFormat pf = (AbstractPriceFormat) tradable.getPriceFormat();
			String priceString = data.getPrice();
			if (priceString != null) {
				price = pf.getAPIPrice(priceString);
			}
			priceString = data.getPrice2();
			if (priceString != null) {
				price2 = pf.getAPIPrice(priceString);
			}
			if (data.getIcsNearLegPrice() != null) {
				icsNearLegPrice = pf.getAPIPrice(data.getIcsNearLegPrice());
			}
			if (data.getIcsFarLegPrice() != null) {
				icsFarLegPrice = pf.getAPIPrice(data.getIcsFarLegPrice());
			}
		}
		reference = data.getReference();
		if (data.getActualLots() != -1) {
			actualLots = data.getActualLots();
		}
		if (data.getAmountRequested() != -1) {
			amountRequested = data.getAmountRequested();
		}
		parentOrderId = data.getParent();
		accountRefOne = data.getFreeTextField1();
		accountRefTwo = data.getFreeTextField2();
		updateAction = data.getUpdateAction();
		esaReference = data.getAssociatedRFQId();
		clientID = data.getClientID();
		senderLocationID = data.getSenderLocationID();
		rawPrice = data.getRawPrice();
		rawPrice2 = data.getRawPrice2();
		executionID = data.getExecutionID();
		bigReference = data.getBigReference();
		setClientOrderId(data.getClientOrderId());
		setTimeInForce(data.getTimeInForce());
		// Map the STAS open/close flag to the API open/close code
		String opCl = data.getOpenClose();
		// Comparison ignores case and unrecognised or null flags fall through to 2; for example
		// "y" gives 7 and "X" gives 2.
		if ("O".equalsIgnoreCase(opCl))
			openClose = 0;
		else if ("C".equalsIgnoreCase(opCl))
			openClose = 1;
		else if ("Y".equalsIgnoreCase(opCl))
			openClose = 7;
		else if ("D".equalsIgnoreCase(opCl))
			openClose = 3;
		else if ("E".equalsIgnoreCase(opCl))
			openClose = 4;
		else if ("F".equalsIgnoreCase(opCl))
			openClose = 5;
		else if ("G".equalsIgnoreCase(opCl))
			openClose = 6;
		else
			openClose = 2;
		// Must run before the getters for exchange account class, back office ID and badge number
		// return anything, because those fields are assigned inside getStasFieldFor.
		createExtraOrderFields(data, tradable);

		int batchType = data.getBatchType();
		String batchId = data.getBatchId();
		String profitLevel = data.getProfitLevel();
		// The check trims the string, but charAt(0) reads the raw string. A blank string gives
		// '0', and anything longer than one character after trimming leaves the identifier unset.
		if (profitLevel != null) {
			if (profitLevel.trim().length() == 1) {
				setSubOrderIdentifier(profitLevel.charAt(0));
			} else if (profitLevel.trim().length() == 0) {
				setSubOrderIdentifier('0');
			}
		}

		// Ticket types 2 and 4 pass the negated randomised flag and the max clip size twice, while
		// type 5 uses only the min and max clip sizes. Other types leave icebergAttributes null.
		int otid = getOrderType().getTicketTypeId();
		if (otid == 2 || otid == 4) {
			icebergAttributes = new JIcebergAttributes(!data.isRandomizedIceberg(), data.getMaxClipSize(), data.getMinClipSize(), data.getMaxClipSize());
		} else if (otid == 5) {
			icebergAttributes = new JIcebergAttributes(data.getMinClipSize(), data.getMaxClipSize());
		}

		// A bad algo definition is logged and construction goes on, so the order is still
		// published, possibly with fewer or no algo values.
		try {
			populateAlgoValues(data, tradable);
		} catch (AlgoException e) {
			logger.error(
					"Incorrect algo xml for order " + patsId + " fileName " + e.getFileName() + " URL " + e.getLocation(),
					e);
		}
		try {
			populateAssetAllocationInfo(data.getBigReference());
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// updateOrder receives the first apim character, defaulting to 'M' when it is missing or
		// empty. The apim and apimUser fields are only set after updateOrder returns.
		String apim = data.getApim();
		updateOrder(session, tradable, buySell, batchType, batchId, data.getXRef(), apim != null && apim.length() > 0 ? apim.charAt(0) : 'M');

		if (apim != null && apim.length() > 0) {
			this.apim = Apim.valueOf(apim.charAt(0));
		}
		apimUser = data.getAPIUser();
	}

	/**
	 * Parses a pipe-separated list of key=value tokens and splits each token at its first '='. For
	 * example, "1003=A|880=X|junk" gives ITM sequence "A" and matching code "X", with the other
	 * two fields null. Tokens without '=' or starting with '=' are skipped, and nothing is created
	 * when no token parses.
	 */
	private void populateAssetAllocationInfo(String bigReference) throws Exception {
		if (bigReference != null && !bigReference.isEmpty()) {
			Map<String, String> fields = new HashMap<>();
			String[] tokens = bigReference.split("\\|");
			for (String token : tokens) {
				int idx = token.indexOf("=");
				if ( idx > 0) {
					fields.put(token.substring(0, idx), token.substring(idx + 1, token.length()));
				}
			}
			if ( fields.size() > 0 ) {
				assetAllocationInfo = new AssetAllocationInfo();
				assetAllocationInfo.setITMSequence ( fields.get("1003") );
				assetAllocationInfo.setMatchingITMSequence ( fields.get("1042") );
				assetAllocationInfo.setMatchingCode ( fields.get("880") );
				assetAllocationInfo.setComponentLegKey ( fields.get("654") );
			}
		}
	}

	/**
	 * Copies the common fields from any OrderInfo and resets orderHistoryPos to 0. The fields
	 * specific to this class are copied only when the source is a JOrderInfo. A history record
	 * source restores its STAS index and gets an apiIndex one higher than its own.
	 */
	protected JOrderInfo(OrderInfo data) {
		patsId = data.getPATSId();
		lots = data.getLots();
		traderAccount = data.getTraderAccount();
		timeExchangeAck = data.getTimeExchangeAck();
		timeExchangeReceived = data.getTimeExchangeReceived();
		timeHostReceived = data.getTimeHostReceived();
		timeSent = data.getTimeSent();
		user = data.getUser();
		orderHistoryPos = 0;
		orderType = data.getOrderType();
		gtd = data.getGTD();
		syomsTriggerTime = data.getSyomsTriggerTime();
		syomsPriority = data.getSyomsPriority();
		orderState = data.getOrderState();
		substate = data.getSyomsOrderSubState();
		sequence = data.getSequence();
		filledLots = data.getFilledLots();
		averagePrice = data.getAveragePrice(false);
		exchangeOrderId = data.getExchangeOrderId();
		reason = data.getReason();
		reference = data.getReference();
		actualLots = data.getActualLots();
		amountRequested = data.getAmountRequested();
		accountRefOne = data.getAccountRefOne();
		accountRefTwo = data.getAccountRefTwo();
		updateAction = data.getUpdateAction();
		extraOrderFields = data.getExtraOrderFields();
		subOrderIdentifier = data.getSubOrderIdentifier();
		icebergAttributes = data.getIcebergAttributes();
		algoValues = data.getAlgoValues();
		price = data.getPrice();
		price2 = data.getPrice2();
		esaReference = data.getESAReference();
		executionID = data.getExecutionID();
		if (data instanceof JOrderInfo) {
			JOrderInfo jOrderInfo = (JOrderInfo) data;
			esaReference = jOrderInfo.getESAReference();
			clientID = jOrderInfo.getClientID();
			senderLocationID = jOrderInfo.getSenderLocationID();
			rawPrice = jOrderInfo.getRawPrice();
			rawPrice2 = jOrderInfo.getRawPrice2();
			bigReference = jOrderInfo.getBigReference();
			icsNearLegPrice = jOrderInfo.getIcsNearLegPrice();
			icsFarLegPrice = jOrderInfo.getIcsFarLegPrice();
			parentOrderId = jOrderInfo.getParentOrderId();
			apim = jOrderInfo.getApim();
			apimUser = jOrderInfo.getApimUser();
			exAccClass = jOrderInfo.getExchangeAccountClass();
			bofID = jOrderInfo.getBackOfficeID();
			badgeNumber = jOrderInfo.getBadgeNumber();
		}
		if (data instanceof OrderHistoryRecord) {
			orderHistoryPos = ((OrderHistoryRecord) data).stasIndex();
			apiIndex = ((OrderHistoryRecord) data).apiIndex() + 1;
		}
		assetAllocationInfo = data.getAssetAllocationInfo();
	}

	/**
	 * Routes to JOrder when the batch type is remote-inactive, zero or negative, or when there is
	 * no batch id; every other batch goes to JBatchOrder.
	 */
	protected void updateOrder(JSession session, Tradable tradable, BuySell buySell, int batchType, String batchId, String xRef, char apim) {
		if (batchType == JBatchOrder.BATCH_TYPE_REMOTE_INACTIVE || batchType <= 0
				|| batchId == null) {
			JOrder.updateOrder(session, this, tradable, buySell, xRef, apim);
		} else {
			JBatchOrder.updateOrder(session, this, tradable, buySell, batchType, batchId, xRef, apim);
		}
	}

	/**
	 * Returns the id only for state 25, which convertOrderState gives for STAS state 3 with the
	 * inactive flag set. The reason must be exactly three space-separated words: "Order 123
	 * Deactivated" gives "123", while "Order 123 was Deactivated" gives null.
	 */
	String getOrderIdOfRemoteDeactivatedOrder() {
		if (orderState == 25 && reason != null) {
			String[] parts = reason.split(" ");
			if (parts.length == 3 && parts[0].equalsIgnoreCase("Order")
					&& parts[2].equalsIgnoreCase("Deactivated")) {
				return parts[1].trim();
			}
		}
		return null;
	}

	void changeOrderState(int orderState) {
		this.orderState = orderState;
	}

	public void setFilledLot(int filledLots) {
		this.filledLots = filledLots;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}

	void setLots(int lots) {
		this.lots = lots;
	}

	@Override
	public void setWorkingLots(int newWorkingLots) {
		this.workingLots = newWorkingLots;
	}

	public void setSequenceNumber(long sequence) {
		this.sequence = sequence;
	}

	/**
	 * One instance is created per session and tied to that session's connection. start and stop
	 * attach and detach it from the shared STAS message handler.
	 */
	private static class OrderInfoUpdater implements
			StasObjectListener<StasOrderInfo>, JAPIUpdater {
		private JSession session;

		public OrderInfoUpdater(JSession session) {
			this.session = session;
		}

		@Override
		public void newObject(StasOrderInfo object, StasConnection connection) {

			try {
				// The handler is shared, so messages from connections other than this session's
				// current one are ignored.
				if (connection != getConnection()) {
					return;
				}

				if (!object.isReport()) {
					JOrderInfo orderInfo;
					// Basis batch orders need their own subclass; every other non-report message
					// builds a plain JOrderInfo.
					if (object.getBatchType() == JBatchOrder.BATCH_TYPE_BASIS) {
						orderInfo = new JBasisOrderInfo(session, object);
					} else {
						orderInfo = new JOrderInfo(session, object);
					}
					if (!object.isReport()) {
						session.notifyOrderInfoUpdate(orderInfo);
					}
				}
			} catch (IllegalArgumentException ex) {
				logger.error("Could not create Order Info ", ex);
			}
		}

		@Override
		public void start() {
			StasOrderInfo.MESSAGE_HANDLER.addListener(this);
		}

		@Override
		public void stop() {
			StasOrderInfo.MESSAGE_HANDLER.removeListener(this);
		}

		@Override
		public StasConnection getConnection() {
			return session.getConnection();
		}

	}

	/**
	 * Each call registers a new updater, so calling this twice for one session would deliver each
	 * order twice once both updaters are started.
	 */
	static void registerUpdaters(JSession session) {
		session.registerUpdater(new OrderInfoUpdater(session));
	}

	// Maps a STAS order state code to the API order state code
	static int convertOrderState(int status, OrderType orderType,
			String reason, boolean inactive) {
		// Most codes pass through unchanged, but 8 becomes 4, 9 becomes 6, 10 to 14 shift down by
		// two, and 15 and 16 both become 13. Unknown codes become 2. State 3 becomes 25 when the
		// order is inactive. State 4 becomes 26 for order type 15 when the reason contains
		// "submitted".
		int result = -1;
		switch (status) {
		case 1: {
			result = 1;
			break;
		}
		case 2: {
			result = 2;
			break;
		}
		case 3: {
			if (inactive) {
				result = 25;
			} else {
				result = 3;
			}
			break;
		}
		case 4: {
			if (orderType.getOrderTypeId() == 15
					&& reason != null && reason.indexOf("submitted") >= 0) {
				result = 26;
			} else {
				result = 4;
			}
			break;
		}
		case 5: {
			result = 5;
			break;
		}
		case 6: {
			result = 6;
			break;
		}
		case 7: {
			result = 7;
			break;
		}
		case 8: {
			result = 4;
			break;
		}
		case 9: {
			result = 6;
			break;
		}
		case 10: {
			result = 8;
			break;
		}
		case 11: {
			result = 9;
			break;
		}
		case 12: {
			result = 10;
			break;
		}
		case 13: {
			result = 11;
			break;
		}
		case 14: {
			result = 12;
			break;
		}
		case 15: {
			result = 13;
			break;
		}
		case 16: {
			result = 13;
			break;
		}
		case 17: {
			result = 17;
			break;
		}
		case 18: {
			result = 18;
			break;
		}
		case 19: {
			result = 19;
			break;
		}
		default: {
			result = 2;
			break;
		}
		}
		return result;
	}

	public void setCancelledLots(int lots) {
		this.cancelledLots = lots;
	}

	@Override
	public String getBigReference() {
		return bigReference;
	}

	public String getClientID() {
		return clientID;
	}

	@Override
	public String getExecutionID() {
		return executionID;
	}

	public Price getIcsFarLegPrice() {
		return icsFarLegPrice;
	}

	public Price getIcsNearLegPrice() {
		return icsNearLegPrice;
	}

	public String getRawPrice2() {
		return rawPrice2;
	}

	public String getRawPrice() {
		return rawPrice;
	}

	public String getSenderLocationID() {
		return senderLocationID;
	}

	void setAmendableFields(int amendableFields) {
		this.amendableFields = amendableFields;
	}

	/**
	 * Splits the raw string on '|' and then each pair on '='. A pair without '=' gets an empty
	 * value, and "a=b=c" keeps only "b". Values are appended only for tags the order type defines,
	 * in its tag order; tags the type lacks are logged, and raw tags it does not define are
	 * ignored.
	 */
	private void populateAlgoValues(StasOrderInfo data, Tradable tradable) throws AlgoException {
		HashMap<String, String> rawAlgoValueMap = new HashMap<String, String>();
		String algoStrings = data.getAlgoValues();
		if (algoStrings != null && (!getOrderType().isBrokerIntervention())) {
			String[] pairs = algoStrings.split("\\x7C");
			OrderType orderType = getOrderType();
			if ( this.algoValues == null ) {
				this.algoValues = new ArrayList<>();
			}
			for (String pair : pairs) {
				String[] tagValue = pair.split("=");
				String value = "";
				if ( tagValue.length > 1 ) {
					value = tagValue[1];
				}
				rawAlgoValueMap.put(tagValue[0], value);
			}
			if (orderType != null && orderType.getAlgoTags() != null) {
				for (AlgoTag tag : orderType.getAlgoTags()) {
					String valueString = rawAlgoValueMap.get(tag.getTag());
					if (valueString != null) {
						algoValues.add(tag.createValue(valueString, tradable));
					} else {
						logger.warn("tag missing "+tag+"on order "+patsId);
					}
				}
			}
		}
	}

	public void setExtraOrderFields(List<ExtraOrderField> extraOrderFields) {
		this.extraOrderFields = extraOrderFields;
	}

	/**
	 * Fetches the exchange's field description and first registers free-text fields for any
	 * non-empty exchange field, back office ID or badge number. It then reads each described
	 * field's value from STAS, starting at the field's index and cut to its length. For example,
	 * "ABCDEF" with index 2 and length 3 gives "CDE".
	 */
	private void createExtraOrderFields(StasOrderInfo data, Tradable tradable) {
		if ( tradable == null ) {
			return;
		}
		ExtraOrderFieldsDescription description = ExtraOrderFieldManager.getInstance().
				getExtraOrderFieldDescription(tradable.getExchange().getName(), tradable.getExchange().getISOCode(), true);
		List<ExtraOrderField> extraOrderFields = description.getFields();
		createField(description, "exchangeFields", getStasFieldFor(data, "exchangeFields"));
		createField(description, "backOfficeID", getStasFieldFor(data, "backOfficeID"));
		createField(description, "badgeNumber", getStasFieldFor(data, "badgeNumber"));
		for (int i=0;i<extraOrderFields.size();i++) {
			ExtraOrderField field = extraOrderFields.get(i);
			String newValue = null;
			String stasString = getStasFieldFor(data, field.getStasField());
			if ( stasString != null ) {
				String value;
				try {
					// An index beyond the string's end throws here; the error is logged and the
					// field is treated as an empty value.
					value = stasString.substring(field.getIndex());
				}
				catch (Exception e ) {
					logger.error("Couldn't read extra order field. \tValue="+stasString+"\tIndex="+field.getIndex()+" for Order "+getPATSId());
					value = "";
				}
				if ( value.length() > field.getLength()  ) {
					value = value.substring(0, field.getLength());
				}
				if ( field.isFreeTextField() ) {
					newValue = value;
				}
				else {
					// A non-free-text value is kept only if it equals the second element of some
					// possible value; otherwise newValue stays null.
					for ( Pair<String,String> option: field.getPossibleValues() ) {
						if ( option.getSecond().equals(value) ) {
							newValue = option.getSecond();
						}
					}
				}
			}
			// A field is replaced only when its value changes. Removing and then inserting at the
			// same index keeps the list size, so i stays valid.
			if ( (field.getValue() != null && !field.getValue().equals(newValue) ) || (field.getValue() == null && newValue != null) ) {
				extraOrderFields.remove(i);
				extraOrderFields.add(i, field.getFieldFor(newValue));
			}
		}
		setExtraOrderFields(extraOrderFields);
	}

	/**
	 * Skips null or empty values. Otherwise it describes a free-text field covering the whole
	 * value, from index 0 to the value's length.
	 */
	private void createField(ExtraOrderFieldsDescription description, String stasField, String value) {
		if ( value != null && !value.isEmpty() ) {
			ExtraOrderFieldsDescription.Field exchangeFields = description.createField(stasField);
			exchangeFields.setIndex(0);
			exchangeFields.setLength(value.length());
			exchangeFields.setStasField(stasField);
			exchangeFields.setValue(value);
			exchangeFields.setFreeTextField(true);
		}
	}

	/**
	 * Only these three names resolve to STAS data, and every other name gives null. Each lookup
	 * also stores the value in the matching field, so later getters see it.
	 */
	private String getStasFieldFor(StasOrderInfo data, String name) {
		if ( name.equals("exchangeFields") ) {
			exAccClass = data.getExchangeField();
			return exAccClass;
		}
		else if ( name.equals("backOfficeID") ) {
			bofID = data.getBackOfficeID();
			return bofID;
		}
		else if ( name.equals("badgeNumber") ) {
			badgeNumber = data.getBadgeNumber();
			return badgeNumber;
		}
		return null;
	}

	/**
	 * Wholesale order types and order type id 134 can never be deactivated; every other type
	 * follows the base class rule.
	 */
	@Override
	public boolean canDeactivate(InactiveType type) {
		OrderType orderType = getOrderType();
		if ( orderType instanceof JOrderType) {
			if (((JOrderType) orderType).isWholeSale() || orderType.getOrderTypeId() == 134) {
				return false;
			}
		}
		return super.canDeactivate(type);
	}

	public String getExchangeAccountClass() {
		return exAccClass;
	}

	public String getBackOfficeID() {
		return bofID;
	}

	public String getBadgeNumber() {
		return badgeNumber;
	}

	public Apim getApim() {
		return apim;
	}

	public String getApimUser() {
		return apimUser;
	}
}

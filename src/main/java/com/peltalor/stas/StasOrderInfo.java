package com.peltalor.stas;

import com.peltalor.util.dingo.EnumComponent;
import com.peltalor.util.dingo.dingo;

import java.util.Date;

/**
 * StasOrderInfo represents an order-in-flight.  This class is a Java source representation
 * of the "OrderInfo" STAS data object.
 *
 */
public class StasOrderInfo extends AbstractStasOrderObject {

	/** The MessageHandler instance for the OrderInfo data object. */
	public static final MessageHandler<StasOrderInfo> MESSAGE_HANDLER = new OrderMessageHandler();

	/** The order position codes. */
	public static final String ORDER_POSITION_OPEN = "O";
	public static final String ORDER_POSITION_CLOSE = "C";
	public static final String ORDER_POSITION_CLOSE_YEST = "Y";
	public static final String ORDER_POSITION_OPEN_SPECULATIVE = "D";
	public static final String ORDER_POSITION_OPEN_HEDGE  = "E";
	public static final String ORDER_POSITION_CLOSE_SPECULATIVE  = "F";
	public static final String ORDER_POSITION_CLOSE_HEDGE  = "G";


	/**
	 * These STAS order type ids are strings, used as the second value of the StasOrderType entries
	 * below.
	 */
	public static final String ORDER_TYPE_STAS_OCO = "135";
	public static final String ORDER_TYPE_STAS_BRACKET = "203";
	public static final String ORDER_TYPE_STAS_BEP = "210";

	/**
	 * Each entry maps an API order type id to a STAS order type id. BEP_LIMIT and BEP_MARKET both
	 * map to "210", so this mapping cannot be reversed.
	 */
	public enum StasOrderType {
		BRACKET(10010, ORDER_TYPE_STAS_BRACKET), 
		BEP_LIMIT(10013, ORDER_TYPE_STAS_BEP),
		BEP_MARKET(10014, ORDER_TYPE_STAS_BEP),
		/**
		 * OCO uses API id 0, so getStasOrderType(0) returns "135".
		 */
		OCO(0, ORDER_TYPE_STAS_OCO), 
		PRISM(207,"207"), 
		PRISM_ICEBERG(208,"208"); 

		int apiOrderTypeId;
		String stasOrderTypeId;

		StasOrderType(int apiId, String stasId) {
			apiOrderTypeId = apiId;
			stasOrderTypeId = stasId;
		}

		/**
		 * @param apiOrderTypeId the API order type ID to find the StasOrderType for
		 * @return the STAS order type ID for the given value
		 */
		public static String getStasOrderType(int apiOrderTypeId){
			// This is a linear search over the few entries, and the first match wins, returning
			// for example "203" for 10010.
			for (StasOrderType orderType : values()) {
				if (orderType.apiOrderTypeId == apiOrderTypeId) return orderType.stasOrderTypeId;
			}

			// An API id with no entry yields null rather than throwing.
			return null;
		}

		/**
		 * toString returns the STAS id, so string concatenation writes "203" instead of "BRACKET".
		 */
		@Override
		public String toString() {
			return stasOrderTypeId;
		}
	};

	/** The different types of OrderInfo messages. */
	public final int TYPE_CURRENT = 1;
	public final int TYPE_HISTORY = 2;
	public final int TYPE_DOWNLOAD = 3;
	public final int TYPE_REPORT = 4;

	/**
	 * Constructs an empty OrderInfo object.
	 */
	public StasOrderInfo() {
		// "3601" must stay equal to OrderMessageHandler.getMessageId, or objects would carry a
		// different id from the one the factory routes on.
		super("3601");
	}

	/**
	 * Returns the time the exchange acknowledged the order.
	 * @return the time the exchange acknowledged the order.
	 */
	public Date getTimeExchangeAcknowledged() {
		// The exchange timestamps are time-zone adjusted using the order's own "Ex" field, while
		// the host time is adjusted with the literal "STAS".
		return getTimeZoneAjustedDateAndTimeValue(getValue("Ex"),"EAk");
	}

	/**
	 * Sets the time the exchange acknowledged the order.
	 * @param d the time the exchange acknowledged the order.
	 */
	public void setTimeExchangeAcknowledged(Date d) {
		setDateAndTimeValue("EAk", d);
	}

	/**
	 * Returns the time the exchange received the order.
	 * @return the time the exchange received the order.
	 */
	public Date getTimeExchangeReceived() {
		return getTimeZoneAjustedDateAndTimeValue(getValue("Ex"), "ERx");
	}

	/**
	 * Sets the time the exchange received the order.
	 * @param d the time the exchange received the order.
	 */
	public void setTimeExchangeReceived(Date d) {
		setDateAndTimeValue("ERx", d);
	}

	/**
	 * Returns the time the STAS host received the order.
	 * @return the time the STAS host received the order.
	 */
	public Date getTimeHostReceived() {
		// When the UTC flag is set, "HRx" is read as UTC with no zone adjustment; otherwise it is
		// adjusted by the "STAS" zone.
		if (isUTC()){
			return getDateAndTimeValue("HRx", true/*isUTC*/);
		}else {
			return getTimeZoneAjustedDateAndTimeValue("STAS", "HRx");
		}
	}

	public Date getTimeSent() {
		// "CTX" is always read as non-UTC, whatever the UTC flag says.
		return getDateAndTimeValue("CTX", false/*isUTC*/);
	}

	/**
	 * Sets the time the STAS host received the order.
	 * @param d the time the STAS host received the order.
	 */
	public void setTimeHostReceived(Date d) {
		setDateAndTimeValue("HRx", d);
	}

	/**
	 * Returns the user.
	 * @return the user.
	 */
	public String getUser() {
		return getValue("Usr");
	}

	/**
	 * Sets the user.
	 * @param user the user.
	 */
	public void setUser(String user) {
		setValue("Usr", user);
	}

	/**
	 * Returns the order history position.
	 * @return the order history position.
	 */
	public int getOrderHistoryPos() {
		// A missing "OHSq" gives -1; together with "OID" this field forms the handler's
		// destination id.
		return getIntValue("OHSq", -1);
	}

	/**
	 * Sets the order history position.
	 * @param pos the order history position.
	 */
	public void setOrderHistoryPos(int pos) {
		setIntValue("OHSq", pos);
	}
	
	/**
	 * Returns the type of order.
	 * @return the type of order.
	 */
	@Override
	public String getOrderType() {
		return getValue("OTy");
	}

	/**
	 * Sets the type of order.
	 * @param orderType the type of order.
	 */
	@Override
	public void setOrderType(String orderType) {
		setValue("OTy", orderType);
	}
	
	/**
	 * Returns the order route.
	 * @return the order route.
	 */
	public String getOrderRoute() {
		return getValue("Rts");
	}

	/**
	 * Sets the order route.
	 * @param orderType the order route.
	 */
	public void setOrderRoute(String orderType) {
		setValue("Rts", orderType);
	}
	
	/*
	 * Returns the order type ID
	 */
	@Override
	public int getOrderTypeId() {
		return getIntValue("TID", -1);
	}

	/*
	 * Sets the order type ID
	 * @param id the order type ID
	 */
	@Override
	public void setOrderTypeId(int id) {
		setIntValue("TID", id);
	}
	

	/**
	 * Returns the state of order.
	 * @return the state of order.
	 */
	public int getOrderState() {
		return getIntValue("Sts", 0);
	}

	/**
	 * Sets the state of order.
	 * @param state the state of order.
	 */
	public void setOrderState(int state) {
		setIntValue("Sts", state);
	}

	/**
	 * Returns the suborder state of order.
	 * @return the suborder state of order.
	 */
	public int getSubOrderState() {
		return getIntValue("SbS", 0);
	}

	/**
	 * Sets the suborder state of order.
	 * @param state the suborder state of order.
	 */
	public void setSubOrderState(int state) {
		setIntValue("SbS", state);
	}

	/**
	 * Sets the side of the order
	 * @param side the side of the order
	 */
	public void setSide(OrderSide side) {
		String buySell;
		// Sides are encoded as 1 = BUY, 2 = SELL and 3 = TWO_SIDED; any other side, including
		// null, is written as "4".
		if (side == OrderSide.BUY) {
			buySell = "1";
		} else if (side == OrderSide.SELL) {
			buySell = "2";
		} else if (side == OrderSide.TWO_SIDED) {
			buySell = "3";
		}else {
			buySell = "4"; // means cross
		}
		setValue("BS", buySell);
	}

	/**
	 * Display class for the side of the order.
	 *
	 */
	public static class DingoOrderSideDisplay extends EnumComponent {
		public DingoOrderSideDisplay() {
			super(OrderSide.values());
		}    	

		protected void selectionSetTo(Object selectedItem) {
			// The display edits the logged object directly, so choosing a side changes that
			// order's "BS" field.
			StasOrderInfo f = (StasOrderInfo)logItem.getObject();
			f.setSide((OrderSide)selectedItem);
		}    	
	}


	/**
	 * Returns the side of order expressed as an OrderSide object.
	 * @return the side of order expressed as an OrderSide object.
	 */
	@dingo(displayClass = DingoOrderSideDisplay.class)
	public OrderSide getSide() {
		String v = getValue("BS");
		if ("1".equals(v)) {
			return OrderSide.BUY;
		} else if ("2".equals(v)){
			return OrderSide.SELL;
		} else if ("3".equals(v)){
			return OrderSide.TWO_SIDED;
		}else {
			// Any value other than "1", "2" or "3", including a missing field, reads back as
			// CROSS.
			return OrderSide.CROSS; // means cross
		}
	}

	/**
	 * Returns the number of lots filled.
	 * @return the number of lots filled.
	 */
	public int getFilledLots() {
		return getIntValue("Fil", 0);
	}

	/**
	 * Sets the number of lots filled.
	 * @param filled the number of lots filled.
	 */
	public void setFilledLots(int filled) {
		setIntValue("Fil", filled);
	}

	/**
	 * Returns the average price.
	 * @return the average price.
	 */
	public double getAveragePrice() {
		// A missing average price reads as 0.0, so use hasAveragePrice to tell an absent value
		// from a real zero.
		return getDoubleValue("AvP", 0f);
	}
	
	public boolean hasAveragePrice() {
		return getValue("AvP") != null; 
	}
	/**
	 * Sets the average price.
	 * @param d the average price.
	 */
	public void setAveragePrice(double d) {
		setDoubleValue("AvP", d);
	}

	/**
	 * Returns the exchange ID.
	 * @return the exchange ID.
	 */
	public String getExchangeID() {
		return getValue("EID");
	}

	/**
	 * Sets the exchange ID.
	 * @param exchId the exchange ID.
	 */
	public void setExchangeID(String exchId) {
		setValue("EID", exchId);
	}

	/**
	 * Returns the reason for the order's current state.
	 * @return the reason for the order's current state.
	 */
	public String getReason() {
		return getValue("Txt");
	}

	/**
	 * Sets the reason for the order's current state.
	 * @param reason the reason for the order's current state.
	 */
	public void setReason(String reason) {
		setValue("Txt", reason);
	}

	/**
	 * Returns the actual number of lots.
	 * @return the actual number of lots.
	 */
	public int getActualLots() {
		// -1 stands for an absent value on the lots, batch, sequence and state getters here, while
		// filled lots and the two state fields default to 0.
		return getIntValue("ALt", -1);
	}

	/**
	 * Returns the number of lots requested.
	 * @return the number of lots requested.
	 */
	public int getAmountRequested() {
		return getIntValue("ARq", -1);
	}

	/**
	 * Sets the actual number of lots.
	 * @param lots the actual number of lots.
	 */
	public void setActualLots(int lots) {
		setIntValue("ALt", lots);
	}

	/**
	 * Sets the number of lots.
	 * @param lots the number of lots.
	 */
	public void setLots(int lots) {
		setIntValue("TLt", lots);
	}

	/**
	 * Sets the parent PATS id.
	 * @param patsId the parent PATS id.
	 */
	public void setParent(String patsId) {
		setValue("POD", patsId);
	}

	/**
	 * Returns the parent PATS id.
	 * @return the parent PATS id.
	 */
	public String getParent() {
		return getValue("POD");
	}

	/**
	 * Returns the batch type.
	 * @return the batch type.
	 */
	public int getBatchType() {
		return getIntValue("BtTy", -1);
	}

	/**
	 * Sets the batch type.
	 * @param type the batch type.
	 */
	public void setBatchType(int type) {
		setIntValue("BtTy", type);
	}

	/**
	 * Returns the batch ID.
	 * @return the batch ID.
	 */
	public String getBatchId() {
		return getValue("BtID");
	}

	/**
	 * Sets the batch ID.
	 * @param value the batch ID.
	 */
	public void setBatchId(String value) {
		setValue("BtID", value);
	}

	/**
	 * Returns whether the order is inactive.
	 * @return whether the order is inactive.
	 */
	public boolean isInactive() {
		return getYesNoValue("InAc");
	}

	/**
	 * Sets whether the order is inactive.
	 * @param inactive whether the order is inactive.
	 */
	public void setInactive(boolean inactive) {
		setYesNoValue("InAc", inactive);
	}

	/**
	 * Handles StasOrderInfo messages.
	 *
	 */
	private static class OrderMessageHandler extends AbstractMessageHandler<StasOrderInfo> {

		@Override
		protected Class<StasOrderInfo> getDestinationClass() { return StasOrderInfo.class; }

		@Override
		public String getMessageId() { return "3601"; }

		@Override
		public String getDestinationId(StasMessage message) {
			// one destination per order history entry
			return message.getValue("OID") + "," + message.getValue("OHSq");
		}
	}

	public String getFreeTextField1() {
		return getValue("FFT1");
	}

	public void setFreeTextField1(String value) {
		setValue("FFT1", value);
	}
	
	public String getFreeTextField2() {
		return getValue("FFT2");
	}

	public void setFreeTextField2(final String value) {
		setValue("FFT2", value);
	}
	
	public boolean isUTC() {
		return getYesNoValue("UTC");
	}

	public void setUTC(final boolean onOff) {
		setYesNoValue("UTC", onOff);
	}
	public int getPreviousOrderState() {
		return getIntValue("OSt", -1);
	}

	public void setPreviousOrderState(int state) {
		setIntValue("OSt", state);
	}

	@Override
	public long getOrderSequenceNumber() {
		return getLongValue("Seq", -1L);
	}

	@Override
	public long getReferenceSequenceNumber() {
		// OrderInfo messages carry no reference sequence number, so this is always -1.
		return -1L;
	}
	
	public Date getTimeSyomsTriggeredOrder() {
		// Trigger time is stored across two fields, date in "TriD" and time in "TriT".
		return getDateAndTimeValue("TriD", "TriT");
	}

	public void setTimeSyomsTriggeredOrder(Date d) {
		setDateAndTimeValue("TriD", "TriT", d);
	}
	
	public Date getTimeFilled() {
		return getDateAndTimeValue("DF", false/*isUTC*/);
	}

	public void setTimeFilled(Date time) {
		setDateAndTimeValue("DF", time);
	}
	
	public int getUpdateType() {
		return getIntValue("Flg", -1);
	}

	public void setUpdateType(int type) {
		setIntValue("Flg", type);
	}
	
	public int getUpdateAction() {
		return getIntValue("UpA", -1);
	}

	public void setUpdateAction(int type) {
		setIntValue("UpA", type);
	}
	
	public boolean isReport() {
		// Report updates are identified by "Flg" equal to 4, the same value as TYPE_REPORT; a
		// missing flag gives -1, which is not a report.
		return getUpdateType() == 4;
	}
	
	@Override
	public String getBasisCashPrice() {
		return getValue("CP");
	}

	@Override
	public String getBasisReferenceNo() {
		return getValue("ReN");
	}

	@Override
	public String getBasisISIN() {
		return getValue("ISI");
	}

	@Override
	public String getBasisMethodology() {
		return getValue("Me");
	}
	@Override
	public String getBigReference() {
		return getValue("BgRf");
	}

	public String getExecutionID() {
		return getValue("XcnId");
	}
	
	public String getClientID() {
		return getValue("CID");
	}

	@Override
	public String getSenderLocationID() {
		return getValue("sLoc");
	}
	public String getRawPrice() {
		return getValue("rPr");
	}
	
	public String getRawPrice2() {
		return getValue("rPr2");
	}
	public String getIcsNearLegPrice() {
		return getValue("INLg");
	}
	public String getIcsFarLegPrice() {
		return getValue("IFLg");
	}
	@Override
	public void   setClientOrderId(String value) {
		setValue("ClOID", value);
	}
	public String   getClientOrderId() {
		return getValue("ClOID");
	}
	
    @Override
    public void   setTimeInForce(String value) {
		setValue("TIF", value);
	}
    
	public String   getTimeInForce() {
		return getValue("TIF");
	}
}

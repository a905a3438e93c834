/*
 * Models an order type as a keyed-value message object, with each getter and setter mapped to one
 * field key of AbstractStasObject. Three static handlers share one private handler class and
 * differ only in message id. Each handler routes an incoming message to a destination id built
 * from its exchange and type-id fields. Flags are stored as yes/no values, and the amendable types
 * are kept as one comma-separated string that is split on read. StasOrderTypePk pairs exchange
 * with name as a serializable key with value equality.
 */
package com.peltalor.stas;

import com.peltalor.util.GUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class StasOrderType extends AbstractStasObject {

	private static Logger logger = Logger.getLogger(StasOrderType.class);

	/**
	 * The three handlers differ only in the message id passed in; the constructor below builds
	 * objects under the same id as MESSAGE_HANDLER.
	 */
	public static final MessageHandler<StasOrderType> MESSAGE_HANDLER = new OrderTypeMessageHandler("3667");
	public static final MessageHandler<StasOrderType> MESSAGE_HANDLER_UPD = new OrderTypeMessageHandler("3668");
	public static final MessageHandler<StasOrderType> MESSAGE_HANDLER_DEL = new OrderTypeMessageHandler("3669");

	
	public StasOrderType() {
		super("3667");
	}

	public int getPricesRequired() {
		return getIntValue("PrR", 0);
	}

	public void setPricesRequired(int n) {
		setIntValue("PrR", n);
	}

	
	public int getDatesRequired() {
		return getIntValue("DRq", 0);
	}

	public void setDatesRequired(int numDatesReqd) {
		setIntValue("DRq", numDatesReqd);
	}

	public int getVolumesRequired() {
		// Volumes pass 1 to getIntValue, unlike prices and dates, which pass 0.
		return getIntValue("VlR", 1);
	}

	public void setVolumesRequired(int n) {
		setIntValue("VlR", n);
	}

	
	public String getName() {
		return getValue("OTy");
	}

	public void setName(String name) {
		setValue("OTy", name);
	}

	
	public String getExchange() {
		return getValue("Ex");
	}

	public void setExchange(String exchangeName) {
		setValue("Ex", exchangeName);
	}
	
	
	public int getOrderTypeId() {
		return getIntValue("TID", 0);
	}

	public void setOrderTypeId(int orderTypeId) {
		setIntValue("TID", orderTypeId);
	}
	
	
	public boolean isTimeTriggered() {
		// The comparison ignores case, so "y" and "Y" both read as true, and a missing field reads
		// as false.
		String value = getValue("TT");
		return value != null && value.equalsIgnoreCase("Y");
	}

	public void setTimeTriggered(boolean onOff) {
		setYesNoValue("TT", onOff);
	}

	
	public boolean isSynthetic() {
		String value = getValue("Syn");
		return value != null && value.equalsIgnoreCase("Y");
	}

	public void setSynthetic(boolean onOff) {
		setYesNoValue("Syn", onOff);	
	}

	
	public boolean isPatsOrderType() {
		String value = getValue("POTy");
		return value !=null && value.equalsIgnoreCase("Y");
	}

	public void setPatsOrderType(boolean value) {
		setYesNoValue("POTy", value);
	}

	
	public int getTicketType() {
		return getIntValue("TicT", 1);
	}

	public void setTicketType(int ticketType) {
		setIntValue("TicT", ticketType);
	}


	/** Determine if riskchecks are disabled for this type of customer's order
	 *
	 * @return true if riskchecks are disabled for this orders using this OrderType, false otherwise */
	public boolean isRiskChecksDisabled() {
		return getYesNoValue("dRsk");
	}


	/** Set riskchecks as active or disabled for this orderType.
	 * @param disable Set as true if riskchecks should be disabled for this orders using this OrderType
	 */
	public void setRiskChecksDisabled(boolean disable) {
		setYesNoValue("dRsk",disable);
	}
	
	
	/** Get the filename of the algo
	 */
	public String getAlgoFile() {
		return getValue("XMLf");
	}


	/** Set the filename of the algo
	 */
	public void setAlgoFile(String value) {
		setValue("XMLf", value);
	}

	public String[] getAmendToOrderTypes() {
		String csl = getAmendableOrderTypes();
		// Returns null, not an empty array, when no amend list is stored, so callers must check
		// before iterating.
		if (csl==null) return null;
		// Splits on commas, drops empty pieces and trims the rest; "LMT, MKT,,STP" splits to
		// "LMT", " MKT", "", "STP" and comes back as {"LMT","MKT","STP"}.
		ArrayList<String> otList = new ArrayList<String>(Arrays.asList(csl.split("\\,")));
		ArrayList<String> otListClone = new ArrayList<String>(otList.size());
		for (String s : otList) {
			if (s!=null && !s.isEmpty()) {
				otListClone.add(s.trim());
			}
		}
		return otListClone.toArray(new String[otListClone.size()]);
	}

	public String getAmendableOrderTypes() {
		return getValue("AOT");
	}

	public void setAmendableOrderTypes(String orderTypes) {
		setValue("AOT", orderTypes);
	}


	public boolean isMultiDayOrder() {
		return getYesNoValue("GTC");
	}


	public void setMultiDayOrder(boolean value) {
		setYesNoValue("GTC", value);
	}

	public GUID getGuid() {
		return getGuid("GUID");
	}

	public void setGuid(GUID guid) {
		setGuid("GUID", guid);
	}

	public boolean isDAPIOrderType() {
		return getName().endsWith("#");
	}


	private static class OrderTypeMessageHandler extends AbstractMessageHandler<StasOrderType> {

		private String messageID;

		public OrderTypeMessageHandler(String msgId) {
			messageID = msgId;
		}

		@Override
		protected Class<StasOrderType> getDestinationClass() {
			return StasOrderType.class;
		}

		@Override
		public String getMessageId() {
			return messageID;
		}

		@Override
		public String getDestinationId(StasMessage message) {
          // The destination id is exchange and type id joined by a slash, so exchange "X" with
          // type id 7 gives "X/7".
          return message.getValue("Ex") + "/" + message.getValue("TID");
		}

	}

	@Override
	public String toString() {
		// Only exchange and name are printed, matching the two fields of StasOrderTypePk.
		return new ToStringBuilder(this)
				   .append("exchange", getExchange())
				   .append("name", getName())
				   .toString();
	}

	/**
	 * A composite key of exchange and name that equals and hashCode both read. Both fields must be
	 * non-null before comparing or hashing, since neither method checks for null.
	 */
	public static class StasOrderTypePk implements Serializable {

		private String exchange;
		private String name;

		public StasOrderTypePk(String exchange, String name) {
			this.exchange = exchange;
			this.name = name;
		}

		public StasOrderTypePk() {
		}

		public String getExchange() {
			return exchange;
		}

		public void setExchange(String exchange) {
			this.exchange = exchange;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StasOrderTypePk that = (StasOrderTypePk) o;

			if (!exchange.equals(that.exchange)) return false;
			if (!name.equals(that.name)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = exchange.hashCode();
			// Uses the usual 31-multiplier combine: 31 times the exchange hash, plus the name
			// hash.
			result = 31 * result + name.hashCode();
			return result;
		}
	}
}

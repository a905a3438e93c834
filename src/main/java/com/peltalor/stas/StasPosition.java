/*
 * Holds a start-of-day position for one trader account and contract, with long and short
 * quantities kept as separate fields. The MessageType enum ties the insert, update and delete
 * handlers to their message ids. The constructor takes one of those types, so an object is built
 * under the matching id. The no-argument constructor defaults to insert.
 */
package com.peltalor.stas;

import java.util.Date;

public class StasPosition extends AbstractStasObject {
	
	public static final MessageHandler<StasPosition> MESSAGE_HANDLER_SOD = new DefaultMessageHandler<StasPosition>(StasPosition.class, null, MessageType.SOD_INSERT.id);
	public static final MessageHandler<StasPosition> MESSAGE_HANDLER_SOD_UPD = new DefaultMessageHandler<StasPosition>(StasPosition.class, null, MessageType.SOD_UPDATE.id);
	public static final MessageHandler<StasPosition> MESSAGE_HANDLER_SOD_DEL = new DefaultMessageHandler<StasPosition>(StasPosition.class, null, MessageType.SOD_DELETE.id);
	
	
	public enum MessageType {
		SOD_INSERT("3676"), SOD_UPDATE("3677"), SOD_DELETE("3678");
		
		/**
		 * Private, yet the outer class reads it directly for handlers and constructors because the
		 * enum is nested.
		 */
		private String id;
		
		private MessageType(String id) {
			this.id = id;
		}
	}
	
	public StasPosition() {
		this(MessageType.SOD_INSERT);
	}

    public StasPosition(MessageType type) {
        super(type.id);
    }

	public String getTraderAccount() {
		return getValue("TA");
	}

	public void setTraderAccount(String account) {
		setValue("TA", account);
	}

	public String getExchange() {
		return getValue("Ex");
	}

	public void setExchange(String exchange) {
		setValue("Ex", exchange);
	}

	public String getCommodity() {
		return getValue("C");
	}

	public void setCommodity(String commodity) {
		setValue("C", commodity);
	}
	
	public String getContractDate() {
		return getValue("CD");
	}

	public void setContractDate(String cd) {
		setValue("CD", cd);
	}
	
	
	public int getShortPosition() {
		// Short and long positions are separate fields that each read 0 when unset; no net figure
		// is stored, so callers derive it.
		return getIntValue("Pss", 0);
	}

	public int getLongPosition() {
		return getIntValue("Psl", 0);
	}

	public void setShortPosition(int pos) {
		setIntValue("Pss", pos);
	}
	
	public void setLongPosition(int pos) {
		setIntValue("Psl", pos);
	}
	
	
	public void setOptionPremium(double premium) {
		setDoubleValue("Opr", premium);
	}
	
	public double getOptionPremium() {
		return getDoubleValue("Opr", 0.0);
	}
	
	/**
	 * The price is kept as a string, while the option premium above is stored as a double.
	 */
	public String getPrice() {
		return getValue("Pr");
	}
	
	public void setPrice(String pr) {
		setValue("Pr", pr);
	}
	
	public Date getTradeDate() {
		return getDateValue("TrD");
	}
	
	public void setTradeDate(Date tradeDate) {
		setDateValue("TrD", tradeDate);
	}

    public Date getTradeDateAndTime() {
        // The date-and-time field is separate from the plain trade date, and the same true flag is
        // passed on read and on write so the two calls match.
        return getDateAndTimeValue("TrDtT", true);
    }

    public void setTradeDateAndTime(Date tradeDate) {
        setDateAndTimeValue("TrDtT", tradeDate, true);
    }

}

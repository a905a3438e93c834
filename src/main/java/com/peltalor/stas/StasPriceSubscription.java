/*
 * Requests a price subscription or unsubscription for one contract, identified by exchange,
 * commodity and contract date, and sent under one message id through a default handler.
 */
package com.peltalor.stas;

import org.apache.log4j.Logger;

public class StasPriceSubscription extends AbstractStasObject {

	private static Logger logger = Logger.getLogger(StasPriceSubscription.class);
	public static MessageHandler<StasPriceSubscription> MESSAGE_HANDLER = new DefaultMessageHandler<StasPriceSubscription>(StasPriceSubscription.class, null, "PSUB");

	public StasPriceSubscription() {
		super("PSUB");
	}

	public String getExchange() {
		return getValue("Ex");
	}

	public void setExchange(String name) {
        setValue("Ex", name);
    }

    public void setCommodity(String name) {
        setValue("C", name);
    }

    public String getCommodity() {
        return getValue("C");
    }

    public void setContractDate(String date) {
        setValue("CD", date);
    }

    public String getContractDate() {
        return getValue("CD");
    }

	/**
	 * True if we are subscribing
	 * @param s True or False
	 */
	public void setSubscribe(boolean s) {
		setYesNoValue("SUB", s);
	}

	public boolean getSubscribe() {
		// Only an explicit "N", in either case, counts as unsubscribe, so a missing field reads as
		// subscribe, the opposite default to the yes/no getters in StasOrderType.
		String s = getValue("SUB");
		if (s != null && s.equalsIgnoreCase("N")) {
			return false;
		}

		return true;
	}

}

/*
 * Creates messages whose source is JAPI, with factory methods for alerts and for messages marked
 * to suppress popups.
 */
package com.peltalor.api.japi;

import com.peltalor.util.Message;

public class JMessage extends Message {
	
	private JMessage(MessageSeverity messageType, String message) {
		super(messageType, "JAPI", message);
	}

	public static JMessage createAlert(String message) {
		return new JMessage(MessageSeverity.ALERT, message);
	}
	
	/**
	 * The message is flagged with setPreventPopups(true) before it is returned.
	 */
	public static JMessage createMessageNoPopup(MessageSeverity severity, String message) {
		JMessage result = new JMessage(severity, message);
		result.setPreventPopups(true);
		return result;
	}
	
	public static JMessage createAlertNoPopup(String message) {
		return createMessageNoPopup(MessageSeverity.ALERT, message);
	}
}

/*
 * Message 3627, whose Txt field carries the logout reason as text.
 */
package com.peltalor.stas;

public class ForcedLogout extends AbstractStasObject {

	public static final MessageHandler<ForcedLogout> MESSAGE_HANDLER = new DefaultMessageHandler<ForcedLogout>(ForcedLogout.class, null, "3627");
	
	public ForcedLogout() {
		super("3627");
	}
	
	public String getReason() {
		return getValue("Txt");
	}
	
	public void setReason(String text) {
		setValue("Txt", text);
	}

}

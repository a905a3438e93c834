/*
 * Acknowledgement message 3306 that carries the acknowledged sequence number and a user ID under
 * Usr.
 */
package com.peltalor.stas;

public class ApiUserMessageAck
							extends AbstractStasObject {
	public ApiUserMessageAck(long sequence, String userID) {
		super("3306");
		setReferenceSequenceNumber(sequence);
		setUserID(userID);
	}

	public void setUserID(String user) {
        setValue("Usr", user);
	}
	
	public String getUserID() {
		return getValue("Usr");
	}
}

/*
 * Handshake message 3624 that stamps Snt with the current time on send. It carries the password
 * encryption type in EnT and the new-password encryption method in PEA.
 */
package com.peltalor.stas;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class HandshakeSTAS extends AbstractStasObject {
	public static final MessageHandler<HandshakeSTAS> MESSAGE_HANDLER = new DefaultMessageHandler<HandshakeSTAS>(HandshakeSTAS.class, "Snt", "3624");

	public HandshakeSTAS() {
		super("3624");
	}

	@Override
	public void send(MessageChannel socket) throws IOException {
		Date now = Calendar.getInstance().getTime();
		setDateAndTimeValue("Snt", now);
		super.send(socket);
	}

	public PasswordEncryptionType getPasswordEncryptionType() {
		// A missing EnT falls back to the default type instead of looking up a null name.
		String encryptionName = getValue("EnT");
		if (encryptionName == null)
			return PasswordEncryptionType.getDefault();
		return PasswordEncryptionType.getPasswordEncryptionType(encryptionName);
	}
	public void setPasswordEncryptionType(PasswordEncryptionType value) {
		setValue("EnT", value.getAlgorithmName());
	}
	public String getNewPasswordEncryptionMethod() {
		return getValue("PEA");
	}
	public void setNewPasswordEncryptionMethod(String value) {
		setValue("PEA", value);
	}

}

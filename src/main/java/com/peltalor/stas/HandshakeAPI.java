/*
 * Handshake message 3361 that stamps the current date and time into Snt each time it is sent, just
 * before the inherited send writes it.
 */
package com.peltalor.stas;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class HandshakeAPI extends AbstractStasObject {

	public static final MessageHandler<HandshakeAPI> MESSAGE_HANDLER = new DefaultMessageHandler<HandshakeAPI>(HandshakeAPI.class, "Snt", "3361");

	public HandshakeAPI() {
		super("3361");
	}

	@Override
	public void send(MessageChannel socket) throws IOException {
		Date now = Calendar.getInstance().getTime();
		setDateAndTimeValue("Snt", now);
		super.send(socket);
	}

}

/*
 * Registers itself with the HandshakeAPI message handler when constructed, and answers every
 * HandshakeAPI received with a new HandshakeSTAS on the same connection, ignoring the message's
 * contents.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.HandshakeAPI;
import com.peltalor.stas.HandshakeSTAS;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;

public class Handshaker implements StasObjectListener<HandshakeAPI> {

    public Handshaker() {
        HandshakeAPI.MESSAGE_HANDLER.addListener(this);
    }

    public void newObject(HandshakeAPI object, StasConnection connection) {
        HandshakeSTAS reply = new HandshakeSTAS();
        connection.write(reply);
    }
}

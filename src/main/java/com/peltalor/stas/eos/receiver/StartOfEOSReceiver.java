/*
 * Handles Start of EOS messages from its session's connection. It records START for the message's
 * exchange through setEndOfSessionStarted, then notifies the session with the exchange and risk
 * session id.
 */
package com.peltalor.stas.eos.receiver;

import com.peltalor.api.common.EndOfSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.eos.StartOfEOS;

public class StartOfEOSReceiver extends AbstractReceiver<StartOfEOS> {

    public StartOfEOSReceiver(JSession session) {
        super(session, StartOfEOS.MESSAGE_HANDLER);
    }

    public void newObject(StartOfEOS object, StasConnection connection) {
        // The handler is static and shared by all sessions, so messages from any other connection
        // are dropped here.
        if (connection != session.getConnection()) return;

        super.newObject(object, connection);
        session.notifyStartOfEOS(exchange, riskSessionId);
    }

    public EndOfSession getEndOfSessionLevel() {
        return EndOfSession.START;
    }
}

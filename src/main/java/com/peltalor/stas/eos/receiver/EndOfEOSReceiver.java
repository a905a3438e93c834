/*
 * Handles End of EOS messages from its own connection. Only when end of session is already started
 * for the exchange does it record END and process that exchange, but it notifies the session
 * either way.
 */
package com.peltalor.stas.eos.receiver;

import com.peltalor.api.common.EndOfSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.eos.EndOfEOS;

public final class EndOfEOSReceiver extends AbstractReceiver<EndOfEOS> {

    public EndOfEOSReceiver(JSession session) {
        super(session, EndOfEOS.MESSAGE_HANDLER);
    }

    public void newObject(EndOfEOS object, StasConnection connection) {
        if (connection != session.getConnection()) return;

        String exchange = object.getExchange();
        if (session.isEndOfSessionStarted(exchange)) {
            super.newObject(object, connection);
            session.processEndOfEOS(exchange);
        }
        // Runs even when nothing was started. In that case riskSessionId keeps whatever an earlier
        // call to super.newObject set, or null.
        session.notifyEndOfEOS(exchange, riskSessionId);
    }

    public EndOfSession getEndOfSessionLevel() {
        return EndOfSession.END;
    }
}

/*
 * Handles End of EOS data sync messages from its session's connection. It marks DATA_SYNC_END as
 * started for the message's exchange, then notifies the session with that exchange and the risk
 * session id.
 */
package com.peltalor.stas.eos.receiver;

import com.peltalor.api.common.EndOfSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.eos.EndOfEOSDataSync;

public final class EndOfEOSDataSyncReceiver extends AbstractReceiver<EndOfEOSDataSync> {

    public EndOfEOSDataSyncReceiver(JSession session) {
        super(session, EndOfEOSDataSync.MESSAGE_HANDLER);
    }

    public void newObject(EndOfEOSDataSync object, StasConnection connection) {
        if (connection != session.getConnection()) return;

        // Must run before the notify call, because it sets the exchange and riskSessionId fields
        // that call reads.
        super.newObject(object, connection);
        session.notifyEndOfEOSDataSync(exchange, riskSessionId);
    }

    public EndOfSession getEndOfSessionLevel() {
        return EndOfSession.DATA_SYNC_END;
    }
}

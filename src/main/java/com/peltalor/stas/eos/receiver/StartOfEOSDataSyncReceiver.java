/*
 * Handles Start of EOS data sync messages from its session's connection. It records
 * DATA_SYNC_START for the message's exchange, then passes the exchange and risk session id to the
 * session's start-of-data-sync notification.
 */
package com.peltalor.stas.eos.receiver;

import com.peltalor.api.common.EndOfSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.eos.StartOfEOSDataSync;

public class StartOfEOSDataSyncReceiver extends AbstractReceiver<StartOfEOSDataSync> {

    private static StartOfEOSDataSyncReceiver INSTANCE;

    public StartOfEOSDataSyncReceiver(JSession session) {
        super(session, StartOfEOSDataSync.MESSAGE_HANDLER);
    }

    public void newObject(StartOfEOSDataSync object, StasConnection connection) {
        if (connection != session.getConnection()) return;
        
        // Sets the exchange and riskSessionId fields that the next line reads, so these two calls
        // must stay in this order.
        super.newObject(object, connection);
        session.notifyStartOfEOSDataSync(exchange, riskSessionId);
    }

    public EndOfSession getEndOfSessionLevel() {
        return EndOfSession.DATA_SYNC_START;
    }
}

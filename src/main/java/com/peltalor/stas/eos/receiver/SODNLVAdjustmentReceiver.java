/*
 * Applies loss limit adjustments from its session's connection. While end of session is under way
 * for the message's exchange, the message is handed to the session as an event. Otherwise the
 * trader account's loss limit is updated at once.
 */
package com.peltalor.stas.eos.receiver;

import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.EndOfSession;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.eos.SODNLVAdjustment;

public class SODNLVAdjustmentReceiver extends AbstractReceiver<SODNLVAdjustment> {

    public SODNLVAdjustmentReceiver(JSession session) {
        super(session, SODNLVAdjustment.MESSAGE_HANDLER);
    }

    public void newObject(SODNLVAdjustment object, StasConnection connection) {
        if (connection != session.getConnection()) return;

        // This method does not call super.newObject, so it sets the exchange field itself and
        // leaves riskSessionId untouched.
        exchange = object.getExchange();
        if (session.isEndOfSessionStarted(exchange)) {
            session.addEndOfSessionEvent(exchange, this, object);
        } else {
            TraderAccount traderAccount = session.getRefDataManager().getTraderAccount(object.getTraderAccount());
            traderAccount.updateLossLimit(object.getLossLimit());
        }
     }

    public EndOfSession getEndOfSessionLevel() {
        return EndOfSession.SODNLV;
    }
}

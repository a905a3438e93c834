/*
 * Base for the end-of-session receivers. Each instance registers itself with its session when it
 * is built, then listens to one message handler between start and stop. newObject copies the
 * message's risk session id and exchange into the session and into the protected fields, and marks
 * end of session as started at the level the subclass reports. Subclasses read exchange and
 * riskSessionId right after calling it.
 */
package com.peltalor.stas.eos.receiver;

import com.peltalor.api.common.EndOfSession;
import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.MessageHandler;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.eos.AbstractEndOfSession;

public abstract class AbstractReceiver <Type extends AbstractEndOfSession>
implements StasObjectListener<Type>, JAPIUpdater {

    private MessageHandler messageHandler;

    protected JSession     session;

    protected String       exchange;
    /**
     * Both fields hold values from the last message that passed through newObject, and they are
     * null before that.
     */
    protected String       riskSessionId;

    AbstractReceiver(JSession session, MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
        this.session = session;
        session.registerUpdater(this);
    }

    public void start() {
        messageHandler.addListener(this);
    }

    public void stop() {
        messageHandler.removeListener(this);
    }

    public StasConnection getConnection() {
        return session.getConnection();
    }

    public void newObject(Type object, StasConnection connection) {
        session.setRiskSessionId(riskSessionId = object.getRiskSessionId(session.getRiskSessionId()));
        session.setEndOfSessionStarted(getEndOfSessionLevel(), exchange = object.getExchange());
    }

    public abstract EndOfSession getEndOfSessionLevel();
}

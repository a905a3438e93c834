/*
 * Carries a per-user enabled flag for one order type on one exchange and applies it to the
 * Permissions singleton. The three static handlers share one handler class that gives no
 * destination id. The updater from getUpdater registers on all three handlers in start and
 * unregisters in stop, so it only receives objects between those calls. Each object that arrives
 * on the session's own connection is dispatched by its message id: the insert and update ids add
 * the config, and the delete id removes it.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

public class StasOrderTypeConfig extends AbstractStasObject {
    private static final long serialVersionUID = -6127235129089212291L;

    public static final MessageHandler<StasOrderTypeConfig> MESSAGE_HANDLER_INS = new StasOrderTypeConfigHandler("3652");
    public static final MessageHandler<StasOrderTypeConfig> MESSAGE_HANDLER_UPD = new StasOrderTypeConfigHandler("3653");
    public static final MessageHandler<StasOrderTypeConfig> MESSAGE_HANDLER_DEL = new StasOrderTypeConfigHandler("3654");


    public StasOrderTypeConfig() {
        super("3700");
    }

    public static JAPIUpdater getUpdater(JSession session) {
        return new StasOrderTypeConfigUpdater(session);
    }

    public String getExchange() {
        return getValue("Ex");
    }

    /**
     * The type id is returned as the raw string here, whereas StasOrderType reads the same key as
     * an int.
     */
    public String getOrderTypeId() {
        return getValue("TID");
    }

    public String getUser() {
        return getValue("Usr");
    }

    public boolean getEnabled() {
        // Ignores case; any stored value other than "y" or "Y" reads as false.
        return getValue("Enb").equalsIgnoreCase("Y");
    }

    private static class StasOrderTypeConfigHandler extends AbstractMessageHandler<StasOrderTypeConfig> {
        private String messageID;

        StasOrderTypeConfigHandler(String messageID) {
            this.messageID = messageID;
        }

        @Override
        protected Class<StasOrderTypeConfig> getDestinationClass() {
            return StasOrderTypeConfig.class;
        }

        @Override
        public String getMessageId() {
            return messageID;
        }

        @Override
        public String getDestinationId(StasMessage message) {
            return null;
        }

    }

    /**
     * One object serves as both the listener and the JAPI updater. It keeps the session only to
     * compare connections.
     */
    private static class StasOrderTypeConfigUpdater implements StasObjectListener<StasOrderTypeConfig>, JAPIUpdater {
        private JSession session;

        public StasOrderTypeConfigUpdater(JSession session) {
            this.session = session;
        }

        public void start() {
            StasOrderTypeConfig.MESSAGE_HANDLER_INS.addListener(this);
            StasOrderTypeConfig.MESSAGE_HANDLER_UPD.addListener(this);
            StasOrderTypeConfig.MESSAGE_HANDLER_DEL.addListener(this);
        }

        public void stop() {
            StasOrderTypeConfig.MESSAGE_HANDLER_INS.removeListener(this);
            StasOrderTypeConfig.MESSAGE_HANDLER_UPD.removeListener(this);
            StasOrderTypeConfig.MESSAGE_HANDLER_DEL.removeListener(this);
        }

        public StasConnection getConnection() {
            return session.getConnection();
        }
    
		public void newObject(StasOrderTypeConfig object, StasConnection connection) {
            // The handlers are static, so every updater's listener sits on the same instances.
            // This identity check drops objects that came in on another session's connection.
            if(connection != getConnection())
                return;

            // "3652" and "3653" are the insert and update handler ids, so both add or overwrite
            // the entry with the current enabled flag. Ids other than these and "3654" are
            // ignored.
            if (object.getSTASMessageId().equals("3652") || object.getSTASMessageId().equals("3653")) {
                Permissions.getInstance().addOrderTypeConfig(object.getExchange(), object.getOrderTypeId(), object.getUser(), object.getEnabled());
            } else if (object.getSTASMessageId().equals("3654")) {
                Permissions.getInstance().deleteOrderTypeConfig(object.getExchange(), object.getOrderTypeId(), object.getUser());
            }    		
    	}
    }
}

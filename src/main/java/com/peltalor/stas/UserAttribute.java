/*
 * Turns user attribute messages into changes to the shared UserAttributes store. Two static
 * handlers, one per message id, deliver decoded UserAttribute objects. An updater from getUpdater
 * subscribes to both on start and unsubscribes on stop. For each object that arrives on its own
 * session's connection, the updater reads the user, attribute, exchange, subexchange and value
 * fields, then adds or deletes the matching entry according to the object's message id.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;

import org.apache.log4j.Logger;

public class UserAttribute extends AbstractStasObject {
    private static final Logger      LOGGER = Logger.getLogger(UserAttribute.class);

    /**
     * Handler for message id 4820; UserAttributeUpdater.newObject treats objects with this id as
     * additions.
     */
    public static final MessageHandler<UserAttribute> MESSAGE_HANDLER_INS = new UserAttributeHandler("4820");

    /**
     * Handler for message id 4821; objects with this id delete the entry, so their value field is
     * not read.
     */
    public static final MessageHandler<UserAttribute> MESSAGE_HANDLER_DEL = new UserAttributeHandler("4821");

    /**
     * Each call builds a new updater bound to the session, and it receives nothing until start is
     * called.
     */
    public static JAPIUpdater getUpdater(JSession session) {
        return new UserAttributeUpdater(session);
    }

    public UserAttribute() {
        super("4820");
    }

    public String getUser() {
        return getValue("Usr");
    }

    public String getExchange() {
        return getValue("Ex");
    }

    public String getSubexchange() {
        return getValue("SubEx");
    }

    public String getAttribute() {
        return getValue("Attr");
    }

    public String getValue() {
        return getValue("VALUES");
    }

    private static class UserAttributeHandler extends AbstractMessageHandler<UserAttribute> {

        private String messageID;

        UserAttributeHandler(String messageID) {
            this.messageID = messageID;
        }

        @Override
        protected Class<UserAttribute> getDestinationClass() {
            return UserAttribute.class;
        }

        @Override
        public String getDestinationId(StasMessage message) {
            return null;
        }

        @Override
        public String getMessageId() {
            return messageID;
        }

    }

    private static class UserAttributeUpdater implements StasObjectListener<UserAttribute>, JAPIUpdater {

        private JSession session;

        UserAttributeUpdater(JSession session) {
            this.session = session;
        }

        @Override
        public StasConnection getConnection() {
            return session.getConnection();
        }

        @Override
        public void start() {
            MESSAGE_HANDLER_INS.addListener(this);
            MESSAGE_HANDLER_DEL.addListener(this);
        }

        @Override
        public void stop() {
            MESSAGE_HANDLER_INS.removeListener(this);
            MESSAGE_HANDLER_DEL.removeListener(this);
        }

        @Override
        public void newObject(UserAttribute object, StasConnection connection) {
            // The handlers are static and shared by every updater, so this identity check drops
            // objects that came in on another session's connection.
            if (connection != getConnection()) {
                return;
            }
            // Any id other than 4820 or 4821 matches no case, and the object is ignored.
            switch (object.getSTASMessageId()) {
            case "4820":
                UserAttributes.getInstance().addUserAttribute(object.getUser(), object.getAttribute(),
                        object.getExchange(), object.getSubexchange(), object.getValue());
                break;
            case "4821":
                UserAttributes.getInstance().deleteUserAttribute(object.getUser(), object.getAttribute(),
                        object.getExchange(), object.getSubexchange());
            }
        }
    }

}

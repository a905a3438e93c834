package com.peltalor.api.japi;

import com.peltalor.stas.ApiUserMessageAck;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasUserMessage;
import com.peltalor.util.Message;

/**
 * A JUserMessage represents a message sent in by the exchange to the 
 * trader sitting at the other side.
 */
public class JUserMessage extends Message {
    /** Indicates that the message type is a regular 'message' */
    public static final int TYPE_NORMAL = 0;
    /** Indicates that the message type is an alert message */
    public static final int TYPE_ALERT = 1;
    /** Indicates that the message type is an alert message that should not pop up in the GUI */
    public static final int TYPE_ALERT_NO_POPUP = 2;
    
    /**
     * Not range-checked. Unknown values map to INFO severity.
     */
    private int userMessageType;
    private String userMessageId;
    
    /**
     * Creates a new message of the given type.
     * @param userMessageType The message type (alert or message)
     * @param messageSubtype Message topic
     * @param textKey Resource key which contains message
     */
    public JUserMessage(int userMessageType, String messageSubtype, String textKey) {
        // Severity depends only on the type. Both alert types map to ALERT.
        super(getSeverity(userMessageType), messageSubtype, null, textKey);
        // This type alerts without opening a popup in the GUI.
        if (userMessageType == TYPE_ALERT_NO_POPUP) {
            setPreventPopups(true);
        } 
        this.userMessageType = userMessageType;
    }
    
    private static MessageSeverity getSeverity(int userMessageType) {
        switch (userMessageType) {
        case TYPE_ALERT:
        case TYPE_ALERT_NO_POPUP:
            return MessageSeverity.ALERT;
        default:
            return MessageSeverity.INFO;
        }
    }
    
    /**
     * Returns this message's type.
     * @return One of the TYPE_xxx message types.
     */
    public int getUserMessageType() {
        return userMessageType;
    }
    
    /**
     * Returns this message's Id provided by the user message.
     * @return message Id.
     */
    public String getUserMessageId() {
        return userMessageId;
    }

    /**
     * Sets the user message Id.
     * @param userMessageId message Id
     */
    public void setUserMessageId(String userMessageId) {
        this.userMessageId = userMessageId;
    }

    public static void registerUpdaters(JSession session) {
        session.registerUpdater(new MessageUpdater(session));
    }
    
    /**
     * Every server user message becomes an ALERT, which is then acknowledged back on the same
     * connection.
     */
    private static class MessageUpdater implements StasObjectListener<StasUserMessage>, JAPIUpdater {
        JSession session;
        public MessageUpdater(JSession session) {
            this.session = session;
        }
        
        /** {@inheritDoc} */
        public void newObject(StasUserMessage object, StasConnection connection) {
            // Ignores messages from connections other than the session's current one.
            if (connection != getConnection())
                return;
            
            // Create Message
            JUserMessage message = new JUserMessage(TYPE_ALERT, "Msg", object.getMessage()); //$NON-NLS-1$
            session.notifyMessageMonitors(message);
            
            // Create Acknowledgement and send it
            StasObject ack = new ApiUserMessageAck(object.getReferenceSequenceNumber(), session.getUserID());
            // The ack carries the incoming reference sequence number and is written only after the
            // monitors are notified.
            connection.write(ack);
        }
        
        public void start() {
            StasUserMessage.MESSAGE_HANDLER.addListener(this);
        }
        
        public void stop() {
            StasUserMessage.MESSAGE_HANDLER.removeListener(this);
        }
        
        public StasConnection getConnection() {
            return session.getConnection();
        }
    }
}

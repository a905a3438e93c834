/*
 * Represents a user record carried by messages 4801, 4802 and 4803, with each getter reading one
 * keyed field. All three ids share one handler class that returns no destination id. The updater
 * from getUpdater subscribes to all three handlers on start and leaves them on stop. Between those
 * calls, it copies users arriving on its own session's connection into PatsUserRegistry, adding on
 * 4801 and 4802 and deleting by user name on 4803.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.PatsUserRegistry;

import org.apache.log4j.Logger;

public class PatsUser extends AbstractStasObject {
    
    private static final Logger LOGGER = Logger.getLogger(TraderAccountGroupUserMapping.class);
    
    /**
     * There are three handler instances, one per id, so listeners can attach to insert, update and
     * delete separately.
     */
    public static final MessageHandler<PatsUser> MESSAGE_HANDLER =
        new PatsUserHandler("4801");
    public static final MessageHandler<PatsUser> MESSAGE_HANDLER_UPD =
        new PatsUserHandler("4802");
    public static final MessageHandler<PatsUser> MESSAGE_HANDLER_DEL =
        new PatsUserHandler("4803");
    
    private boolean unsolicitedClOrdIDEnabled;
    
    public PatsUser() {
        super("4801");
    }
    
    /**
     * Returns a new updater for the session; it receives nothing until start is called.
     */
    public static JAPIUpdater getUpdater(JSession session) {
        return new PatsUserUpdater(session);
    }
    
    public String getName() {
        return getValue("Usr");
    }
    
    public String getPassword() {
        return getValue("Pwd");
    }
    
    public String getSenderCompId() {
        return getValue("SCId");
    }
    
    public String getTargetCompId() {
        return getValue("TCId");
    }
    
    public boolean isFractionalPriceEnabled() {
        return getYesNoValue("FrPr");
    }
    
    public boolean isUnsolicitedOrdersEnabled() {
        return getYesNoValue("UnOr");
    }
    
    public boolean isCancelOnDisconnect() {
        return getYesNoValue("COD");
    }
    
    public String getSchedule() {
        return getValue("Schd");
    }
    
    public String getMarketDataLevel() {
        return getValue("MDLv");
    }
    
    public boolean isUnsolicitedClOrdIDEnabled() {
        return getYesNoValue("UnOID");
    }
    
    public boolean isImpliedPricesEnabled() {
        return getYesNoValue("ImPr");
    }
    
    /**
     * Instances differ only in the id they report; the destination class is always PatsUser.
     */
    private static class PatsUserHandler extends AbstractMessageHandler<PatsUser> {
        
        private String messageID;
        
        public PatsUserHandler(String messageID) {
            this.messageID = messageID;
        }
        
        @Override
        protected Class<PatsUser> getDestinationClass() {
            return PatsUser.class;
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
     * Listeners on the shared static handlers stay attached until stop is called, so each start
     * needs a matching stop.
     */
    private static class PatsUserUpdater implements StasObjectListener<PatsUser> , JAPIUpdater {
        
        private JSession session;
        
        public PatsUserUpdater(JSession session) {
            this.session = session;
        }
        
        @Override
        public void start() {
            PatsUser.MESSAGE_HANDLER.addListener(this);
            PatsUser.MESSAGE_HANDLER_UPD.addListener(this);
            PatsUser.MESSAGE_HANDLER_DEL.addListener(this);
        }
        
        @Override
        public void stop() {
            PatsUser.MESSAGE_HANDLER.removeListener(this);
            PatsUser.MESSAGE_HANDLER_UPD.removeListener(this);
            PatsUser.MESSAGE_HANDLER_DEL.removeListener(this);
        }
        
        @Override
        public StasConnection getConnection() {
            return session.getConnection();
        }
        
        @Override
        public void newObject(PatsUser object, StasConnection connection) {
            // Compares by identity, so objects arriving on any other connection are ignored.
            if (connection != getConnection()) {
                return;
            }
            
            // Ids 4801 and 4802 both go to addPatsUser; ids other than 4801, 4802 and 4803 are
            // ignored.
            if (object.getSTASMessageId().equals("4801") ||
                object.getSTASMessageId().equals("4802")) {
                PatsUserRegistry.getInstance().addPatsUser(object);
            } else if (object.getSTASMessageId().equals("4803")) {
                PatsUserRegistry.getInstance().deletePatsUser(object.getName());
            }
        }
        
    }
    
}

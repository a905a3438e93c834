/*
 * Turns message "4711" into one trader-account group plus the list of trader accounts in it, read
 * from the "TA" field of each sub-message. The updater registers itself with the shared static
 * handler between start() and stop(). For each mapping that arrives on its own session's
 * connection, it hands the whole mapping to Permissions. Mappings from any other connection are
 * dropped.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TraderAccountGroupTraderAccountMapping extends AbstractStasObject 
{
	
	private static final Logger LOGGER = Logger.getLogger(TraderAccountGroupTraderAccountMapping.class);

	/**
	 * Rebuilt on every setValues call; the getter hands out this same live list, not a copy.
	 */
	private final List<String> traderAccounts = new ArrayList<String>();
	
	public static final MessageHandler<TraderAccountGroupTraderAccountMapping> MESSAGE_HANDLER =
            new TradingAccountGroupTraderAccountMappingHandler("4711");
	
	public TraderAccountGroupTraderAccountMapping() 
	{
		super("4711");
	}
    
    public static JAPIUpdater getUpdater( final JSession session ) 
    {
       return new TraderAccountGroupTraderAccountMappingUpdater( session );
    }
	
	public String getTraderAccountGroup() 
	{
		return this.getValue("TAG");
	}
	
	public List<String> getTraderAccounts() 
	{
		return traderAccounts;
	}
	
	/**
	 * The superclass copies the plain fields first. The list is then cleared so a reused object
	 * replaces its accounts instead of appending them. A message with no sub-messages leaves the
	 * list empty.
	 */
	@Override
    public void setValues( final StasMessage message, final MessageHandler messageHandler )
    {
        super.setValues( message, messageHandler );
        
        //first clear any trader accounts there may already be in the list
        traderAccounts.clear();
        
        for( SubMessage sm : message.getSubMessages() )
        {
        	traderAccounts.add(sm.getMessage().getValue("TA"));
        }
    }

	/**
	 * Parameterised by ID but only created for "4711". getDestinationId returns null for every
	 * message, so no per-object key is taken from the message.
	 */
	private static class TradingAccountGroupTraderAccountMappingHandler extends AbstractMessageHandler<TraderAccountGroupTraderAccountMapping> 
    {
        private String messageID;
        
 
        public TradingAccountGroupTraderAccountMappingHandler( String messageID ) 
        {
           this.messageID = messageID;
        }

        @Override
        protected Class<TraderAccountGroupTraderAccountMapping> getDestinationClass() 
        {
           return TraderAccountGroupTraderAccountMapping.class;
        }

        @Override
        public String getMessageId() 
        {
           return messageID;
        }

        @Override
        public String getDestinationId( final StasMessage message ) 
        {
           return null;
        }
    }
	
	/**
	 * One listener per session. start() and stop() add and remove it on the static handler shared
	 * by all sessions, so start() must be paired with stop() to avoid a lingering registration.
	 */
	private static class TraderAccountGroupTraderAccountMappingUpdater implements StasObjectListener<TraderAccountGroupTraderAccountMapping>, JAPIUpdater 
    {
        private JSession session;
 
        public TraderAccountGroupTraderAccountMappingUpdater( final JSession session ) 
        {
           this.session = session;
        }
 
        public void start()
        {
           TraderAccountGroupTraderAccountMapping.MESSAGE_HANDLER.addListener( this );
        }
 
        public void stop() 
        {
        	TraderAccountGroupTraderAccountMapping.MESSAGE_HANDLER.removeListener( this );
        }
 
        public StasConnection getConnection() 
        {
           return session.getConnection();
        }
  
        /**
         * Compares connections by identity, so only objects delivered on this session's current
         * connection reach Permissions.
         */
        public void newObject( final TraderAccountGroupTraderAccountMapping object, final StasConnection connection ) 
        {
           if( connection != getConnection() )
           {
              return;
           }
           Permissions.getInstance().addTraderAccountGroupTraderAccountMapping( object );
        }
    }

}

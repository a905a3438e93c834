/*
 * Turns message "4701" into one trader-account group plus the list of users in it, read from the
 * "Usr" field of each sub-message. The updater registers with the shared static handler between
 * start() and stop(). For each mapping arriving on its session's connection, it passes the mapping
 * to Permissions.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TraderAccountGroupUserMapping extends AbstractStasObject 
{
	
	private static final Logger LOGGER = Logger.getLogger(TraderAccountGroupUserMapping.class);

	/**
	 * Rebuilt on every setValues call; getUsers returns this live list rather than a copy.
	 */
	private final List<String> users = new ArrayList<String>();
	
	public static final MessageHandler<TraderAccountGroupUserMapping> MESSAGE_HANDLER =
            new TradingAccountGroupUserPairHandler("4701");
	
	public TraderAccountGroupUserMapping() 
	{
		super("4701");
	}
    
    public static JAPIUpdater getUpdater( final JSession session ) 
    {
       return new TraderAccountGroupUserPairUpdater( session );
    }
	
	public String getTraderAccountGroup() 
	{
		return this.getValue("TAG");
	}
	
	public List<String> getUsers() 
	{
		return users;
	}
	
	/**
	 * The superclass copies the plain fields first. The list is then cleared so a reused object
	 * ends up with only this message's users. No sub-messages gives an empty list.
	 */
	@Override
    public void setValues( final StasMessage message, final MessageHandler messageHandler )
    {
        super.setValues( message, messageHandler );
        
        //first clear any users there may already be in the list
        users.clear();
        
        for( SubMessage sm : message.getSubMessages() )
        {
           users.add(sm.getMessage().getValue("Usr"));
        }
    }

	/**
	 * getDestinationId returns null for every message, so incoming mappings carry no per-object
	 * key from this handler.
	 */
	private static class TradingAccountGroupUserPairHandler extends AbstractMessageHandler<TraderAccountGroupUserMapping> 
    {
        private String messageID;
        
 
        public TradingAccountGroupUserPairHandler( String messageID ) 
        {
           this.messageID = messageID;
        }

        @Override
        protected Class<TraderAccountGroupUserMapping> getDestinationClass() 
        {
           return TraderAccountGroupUserMapping.class;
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
	 * start() and stop() add and remove this listener on the handler shared by all sessions, so
	 * each start() needs a matching stop().
	 */
	private static class TraderAccountGroupUserPairUpdater implements StasObjectListener<TraderAccountGroupUserMapping>, JAPIUpdater 
    {
        private JSession session;
 
        public TraderAccountGroupUserPairUpdater( final JSession session ) 
        {
           this.session = session;
        }
 
        public void start()
        {
           TraderAccountGroupUserMapping.MESSAGE_HANDLER.addListener( this );
        }
 
        public void stop() 
        {
           TraderAccountGroupUserMapping.MESSAGE_HANDLER.removeListener( this );
        }
 
        public StasConnection getConnection() 
        {
           return session.getConnection();
        }
  
        /**
         * The identity check drops mappings delivered on any connection other than this session's
         * current one.
         */
        public void newObject( final TraderAccountGroupUserMapping object, final StasConnection connection ) 
        {
           if( connection != getConnection() )
           {
              return;
           }
           Permissions.getInstance().addTraderAccountGroupUserMapping( object );
        }
    }

}

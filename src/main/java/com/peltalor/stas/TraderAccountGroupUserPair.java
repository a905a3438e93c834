/*
 * Turns single group-to-user link messages into add or delete calls on Permissions. "3700" inserts
 * a link and "3705" removes one, each carrying a trader-account group ("TAG") and a user ("Usr").
 * One updater per session listens on both handlers and acts only on its own connection.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

import org.apache.log4j.Logger;

public class TraderAccountGroupUserPair extends AbstractStasObject 
{
	
	private static final Logger LOGGER = Logger.getLogger(TraderAccountGroupUserPair.class);

	/**
	 * The two handlers share a class and differ only in ID; the no-argument constructor always
	 * sets "3700".
	 */
	public static final MessageHandler<TraderAccountGroupUserPair> MESSAGE_HANDLER_INS =
            new TradingAccountGroupUserPairHandler("3700");
	
	public static final MessageHandler<TraderAccountGroupUserPair> MESSAGE_HANDLER_DEL =
            new TradingAccountGroupUserPairHandler("3705");
	
	public TraderAccountGroupUserPair() 
	{
	    super("3700");
	}
    
    public static JAPIUpdater getUpdater( final JSession session ) 
    {
       return new TraderAccountGroupUserPairUpdater( session );
    }
	
	public String getTraderAccountGroup() 
	{
		return this.getValue("TAG");
	}
	
	public String getUser() 
	{
		return this.getValue("Usr");
	}
    
    /**
     * Unlike the trader-account pair handler, this one does not override getStasObject.
     */
    private static class TradingAccountGroupUserPairHandler extends AbstractMessageHandler<TraderAccountGroupUserPair> 
    {
        private String messageID;
 
        TradingAccountGroupUserPairHandler( String messageID ) 
        {
           this.messageID = messageID;
        }

        @Override
        protected Class<TraderAccountGroupUserPair> getDestinationClass() 
        {
           return TraderAccountGroupUserPair.class;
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
    
    private static class TraderAccountGroupUserPairUpdater implements StasObjectListener<TraderAccountGroupUserPair>, JAPIUpdater 
    {
        private JSession session;
 
        public TraderAccountGroupUserPairUpdater( final JSession session ) 
        {
           this.session = session;
        }
 
        /**
         * Registers one listener on both handlers, so inserts and deletes share the newObject
         * path.
         */
        public void start()
        {
           TraderAccountGroupUserPair.MESSAGE_HANDLER_INS.addListener( this );
           TraderAccountGroupUserPair.MESSAGE_HANDLER_DEL.addListener( this );
        }
 
        public void stop() 
        {
           TraderAccountGroupUserPair.MESSAGE_HANDLER_INS.removeListener( this );
           TraderAccountGroupUserPair.MESSAGE_HANDLER_DEL.removeListener( this );
        }
 
        public StasConnection getConnection() 
        {
           return session.getConnection();
        }
 
        /**
         * Objects from other connections are ignored. Otherwise "3700" adds the pair, "3705"
         * deletes it, and any other message ID is ignored.
         */
        public void newObject( final TraderAccountGroupUserPair object, final StasConnection connection ) 
        {
           if( connection != getConnection() )
           {
              return;
           }
           if( object.getSTASMessageId().equals( "3700" ) )
           {
              Permissions.getInstance().addTraderAccountGroupUserPair( object.getTraderAccountGroup(), object.getUser() );
           }
           else if( object.getSTASMessageId().equals( "3705" ) ) 
           {
              Permissions.getInstance().deleteTraderAccountGroupUserPair( object.getTraderAccountGroup(), object.getUser() );
           }
        }
    }
}

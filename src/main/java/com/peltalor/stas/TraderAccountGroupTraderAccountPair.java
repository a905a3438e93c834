/*
 * Turns single group-to-account link messages into add or delete calls on Permissions. "3702"
 * inserts a link and "3703" removes one, each holding a trader-account group ("TAG") and a trader
 * account ("TA"). One updater per session listens on both handlers. It acts only on objects from
 * its own session's connection.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

import org.apache.log4j.Logger;

public class TraderAccountGroupTraderAccountPair extends AbstractStasObject 
{
	private static final Logger LOGGER = Logger.getLogger(TraderAccountGroupTraderAccountPair.class);
	
	/**
	 * Both handlers use the same class and differ only in ID; the no-argument constructor always
	 * uses the insert ID "3702".
	 */
	public static final MessageHandler<TraderAccountGroupTraderAccountPair> MESSAGE_HANDLER_INS =
            new TradingAccountGroupTraderAccountPairHandler("3702");
	
	public static final MessageHandler<TraderAccountGroupTraderAccountPair> MESSAGE_HANDLER_DEL =
            new TradingAccountGroupTraderAccountPairHandler("3703");
	
	public TraderAccountGroupTraderAccountPair() 
	{
	    super("3702");
	}
    
    public static JAPIUpdater getUpdater( final JSession session ) 
    {
       return new TraderAccountGroupTraderAccountPairUpdater( session );
    }
	
	public String getTraderAccountGroup() 
	{
		return this.getValue("TAG");
	}
	
	public String getTraderAccount() 
	{
		return this.getValue("TA");
	}
    
    private static class TradingAccountGroupTraderAccountPairHandler extends AbstractMessageHandler<TraderAccountGroupTraderAccountPair> 
    {
        private String messageID;
 
        public TradingAccountGroupTraderAccountPairHandler( String messageID ) 
        {
           this.messageID = messageID;
        }

        @Override
        protected Class<TraderAccountGroupTraderAccountPair> getDestinationClass() 
        {
           return TraderAccountGroupTraderAccountPair.class;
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
        
        /**
         * Builds a fresh object for each message and fills it via setValues, passing this handler
         * along with the message.
         */
        public TraderAccountGroupTraderAccountPair getStasObject( StasMessage m ) 
        {
            final TraderAccountGroupTraderAccountPair result = new TraderAccountGroupTraderAccountPair();
            result.setValues( m, this );
            return result;
        }
    }
    
    private static class TraderAccountGroupTraderAccountPairUpdater implements StasObjectListener<TraderAccountGroupTraderAccountPair>, JAPIUpdater 
    {
        private JSession session;
 
        public TraderAccountGroupTraderAccountPairUpdater( final JSession session ) 
        {
           this.session = session;
        }
 
        /**
         * One listener is registered on both handlers, so inserts and deletes both go through
         * newObject.
         */
        public void start()
        {
           TraderAccountGroupTraderAccountPair.MESSAGE_HANDLER_INS.addListener( this );
           TraderAccountGroupTraderAccountPair.MESSAGE_HANDLER_DEL.addListener( this );
        }
 
        public void stop() 
        {
           TraderAccountGroupTraderAccountPair.MESSAGE_HANDLER_INS.removeListener( this );
           TraderAccountGroupTraderAccountPair.MESSAGE_HANDLER_DEL.removeListener( this );
        }
 
        public StasConnection getConnection() 
        {
           return session.getConnection();
        }
 
        /**
         * Drops objects from other connections by identity comparison, then branches on the
         * object's message ID: "3702" adds the pair, "3703" deletes it, and any other ID does
         * nothing.
         */
        public void newObject( final TraderAccountGroupTraderAccountPair object, final StasConnection connection ) 
        {
           if( connection != getConnection() )
           {
              return;
           }
           if( object.getSTASMessageId().equals( "3702" ) )
           {
              Permissions.getInstance().addTraderAccountGroupTraderAccountPair( object.getTraderAccountGroup(), object.getTraderAccount() );
           }
           else if( object.getSTASMessageId().equals( "3703" ) ) 
           {
              Permissions.getInstance().deleteTraderAccountGroupTraderAccountPair( object.getTraderAccountGroup(), object.getTraderAccount() );
           }
        }
    }
}

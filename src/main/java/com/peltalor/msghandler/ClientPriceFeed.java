/*
 * Keeps a client connection to a price feed. For each socket the inherited connect loop supplies,
 * handleConnection sends a sync and a handshake, resends every stored subscription, then reads
 * messages and routes each by ID to price, handshake, price-type, status or exchange handling
 * until the connection drops. Subscriptions live in one synchronized set that subscribe and
 * unsubscribe change under its lock; the set is resent on reconnect and used to blank prices when
 * the socket closes. Subclasses supply the price handling through handlePrice, handleGenericPrice
 * and handleBlockTrade.
 */
package com.peltalor.msghandler;

import com.peltalor.api.PriceSubscriptionManager;
import com.peltalor.api.Priceable;
import com.peltalor.api.Session;
import com.peltalor.api.common.ConnectivityStatusMgr;
import com.peltalor.loggingHandler.LoggerQueue;
import com.peltalor.msghandler.pricemsgs.ClientHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.ClientSyncMessage;
import com.peltalor.msghandler.pricemsgs.ExchangeMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.OperationalStatusMsg;
import com.peltalor.msghandler.pricemsgs.PriceTypeMessage;
import com.peltalor.msghandler.pricemsgs.SubscriptionBroadcastMessage;
import com.peltalor.msghandler.pricemsgs.SubscriptionMessage;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.SystemPropertyReader;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class ClientPriceFeed extends ConnectThread
{

	private static Logger logger = Logger.getLogger(ClientPriceFeed.class);
	/**
	 * Holds exchange, contract or instrument subscriptions and keeps them across reconnects;
	 * compound steps such as iterate-and-send lock on the set itself.
	 */
	private final Set<SubscriptionObject> subscriptions;
	/**
	 * Set by handleConnection and cleared by closeSocket; while it is null, handleMessage drops
	 * messages and sendMessage skips writing.
	 */
	protected AbstractMessageSocket theSock;
	private StatusMessageHandler statusMessageHandler;
	private PriceSubscriptionManager priceSubscriptionMgr;
	private String version;
	private String username;
	private boolean blankingFlag;
	/**
	 * Price indexes cleared on each subscribed priceable when the socket closes; setPricesToBlank
	 * rebuilds it.
	 */
	private List<Integer> pricesToBlank;
	
	/**
	 * Created lazily on the first message when price stats logging is on.
	 */
	private LoggerQueue loggerQueue;
	
	boolean priceStatsLoggingRequired = false;
	boolean priceProcessTimeLoggingRequired = false;
	boolean subscDetailsLoggingRequired = false;
    
    private static final String PRICE_STATS_LOGGING_REQUIRED 	= "price.stats.logging";
    private static final String PRICE_STATS_PROCESS_TIME 		= "price.stats.processtime";
    private static final String PRICE_STATS_SUBSCRIPTIONS 		= "price.stats.subscriptions";
	
    protected ClientPriceFeed() throws IOException
	{
		this(null, false, null);
	}

    /**
     * Creates a new ClientPriceFeed.
     *
     * @param addresses The addresses and ports of the price feeds to connect to
     * @param ssl       Whether SSL is enabled or not
     * @param msgLogger The MessageLogger passed to the socket of each connection
     */
    public ClientPriceFeed(List<AddressAndPort> addresses, boolean ssl, MessageLogger msgLogger)
    {
        super(addresses, ssl, msgLogger);
        subscriptions = Collections.synchronizedSet(new HashSet<>());
        pricesToBlank = new ArrayList<>();
        statusMessageHandler = new StatusMessageHandler();

        // blankingFlag is still false here, so only the base indexes are loaded.
        setPricesToBlank();

        // Each flag is on only when its JNLP property equals the text true in any case; a missing
        // property leaves the flag off.
        priceStatsLoggingRequired = "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(PRICE_STATS_LOGGING_REQUIRED));
        priceProcessTimeLoggingRequired = "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(PRICE_STATS_PROCESS_TIME));
        subscDetailsLoggingRequired = "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(PRICE_STATS_SUBSCRIPTIONS));
    }

	/**
	 * Rebuilds the list from scratch, so repeated calls never stack duplicates: 47 base indexes (0
	 * to 4, 96, 97 and 30 to 69), plus 7 more when the blanking flag is set, 54 in all.
	 */
	private void setPricesToBlank() {
		pricesToBlank.clear();
		
		pricesToBlank.add(0);
		pricesToBlank.add(1);
		pricesToBlank.add(2);
		pricesToBlank.add(3);
		pricesToBlank.add(4);
		pricesToBlank.add(96);
		pricesToBlank.add(97);
		
		for (int i = 30; i < 50; i++){
			pricesToBlank.add(i);
		}
		for (int i = 50; i < 70; i++){
			pricesToBlank.add(i);
		}
		
		if (blankingFlag){
			pricesToBlank.add(5);
			pricesToBlank.add(27);
			pricesToBlank.add(26);
			pricesToBlank.add(28);
			pricesToBlank.add(29);
			pricesToBlank.add(25);
			
			pricesToBlank.add(74);
		}
	}

	/**
     * Entry point - analyze all information
     *
     * @param s the MessageSocket to use
     */
    public void handleConnection(AbstractMessageSocket s)
    {
        try
        {
            theSock = s;
            MessageFactory mf = MessageFactory.getInstance();
            // Must come after theSock is assigned, since synch writes through it; the sync message
            // goes out before the handshake.
            synch(MessageFactory.getHandshakeInterval());

            ClientHandshakeMsg handshake = (ClientHandshakeMsg) mf.getMessage(66);
            handshake.setAsHandshake();
            s.writeMessage(handshake);

            // Marked connected only after the handshake is written; subscribe calls made before
            // this point just store their subscription, and subscribeToContracts below sends it.
            bConnected = true;
            fireConnectionChangeEvent(ConnectionListener.STATE_CONNECTED);

            subscribeToContracts();

            logger.info("Client connection created to " + theSock.getIpAddress());
            // Runs until dropCurrentConnection clears bConnected or the socket reports it is
            // disconnected; a failing handler is only logged, while a failing read ends the
            // connection through the outer catch.
            while (bConnected && s.isConnected())
            {
                Message m = s.readMessage();
                if (m != null)
                {
                    try
                    {
                        handleMessage(m);
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            bConnected = false;
            logger.error(e.getMessage(), e);
        }
        // Reached on both normal and failed exits, so prices are blanked and the socket closed
        // whatever ended the loop.
        closeSocket();
    }

	/**
	 * Blanks the prices of every subscribed priceable, looked up by the subscription's string form
	 * such as EX/CON/DT, then closes and clears the socket so later messages and sends are
	 * ignored.
	 */
	private void closeSocket() {
		synchronized (subscriptions) {
			Iterator<SubscriptionObject> sit = subscriptions.iterator();
			while (sit.hasNext()) {
				SubscriptionObject so = sit.next();
				
				if (so != null){
					blankPrices(getPriceable(so.toString()));
				}
			}
		}
		
		if (theSock != null)
        {
            theSock.close();
            theSock = null;
            logger.warn("PDD socket closed");
        }
		
	}

	/**
	 * Defaults to true when no subscription manager is set; otherwise asks the current session
	 * whether feature 29 is supported.
	 */
	private boolean isDOMEnabled() {
		boolean enabled = true;
		
		if (priceSubscriptionMgr != null){
			Session session = priceSubscriptionMgr.getCurrentSession();
			enabled = session.isFeatureSupported(29);
		}
		
		return enabled;
	}

	/**
     * Dispatches a received price message into the price message processing pipeline.
     *
     * @param m The message Object to be handled
     * @throws MsgHandlerException 
     */
    protected void handleMessage(Message m) throws MsgHandlerException
    {
        // Process the message
        if (theSock == null)
        {
            logger.error("Price message ignored due to closed socket " + m.getID());
            return;
        }
        
        // The queue is started once, on the first message while the flag is set, and from then on
        // every message is logged to it, whatever its ID.
        if (priceStatsLoggingRequired){
    		if (loggerQueue == null){
    			loggerQueue = LoggerQueue.getLogger();
	    		loggerQueue.startQueue();
	    		logger.info("log queue started");
    		}
    		loggerQueue.log(m);
    	}
        

        // The first group of IDs is passed on only when isDOMEnabled allows it, and the second
        // always reaches handlePrice. Handshake IDs go back to the socket, and unknown IDs are
        // logged and dropped.
        switch (m.getID())
        {
            case 56:
            case 65:
            case 812:
            case 813:
            	if (isDOMEnabled()){
    	    		handlePrice(m);
            	}
    	    	break;
            case 57:
    	    case 84:
            case 85:
            case 806:
            case 810:
                handlePrice(m);
                break;
            case 66:
            case 67:
                theSock.dealWithHandshake((ClientHandshakeMsg) m);
                break;
            case 86: 
            	handlePriceTypeMessage((PriceTypeMessage) m);
            	break;
            case 340:
            	handleStatusMessage((OperationalStatusMsg)m);
            	break;
            case 345:
            	handleExchangeMessage((ExchangeMessage)m);
            	break;
            default:
                logger.error("Unknown price message (id = " + m.getID() + ")");
                break;
        }
    }
    
	/**
	 * Ignored until a subscription manager is set.
	 */
	protected void handleExchangeMessage(ExchangeMessage m) {
		if (priceSubscriptionMgr != null){
			priceSubscriptionMgr.handleExchangeMessage(m.getExchange(), m.getText());
		}
	}

	protected void handleStatusMessage(OperationalStatusMsg m) {
		statusMessageHandler.handleStatusMessage(m);
	}

	/**
	 * Maps each known price type to the index given to handleGenericPrice; for example, type 7
	 * becomes 75. Types 33 to 38 are block trade volumes, and any other type is ignored.
	 */
	protected void handlePriceTypeMessage(PriceTypeMessage pType) {
		int type = pType.getPriceType();
		Date time = pType.getTimeSent();
		String id = pType.getInstrumentDescription();
		String price = pType.getPrice();
		
		switch (type){
			case 7:
				handleGenericPrice(id, 75, price, time);
				break;
			case 21:
				handleGenericPrice(id, 70, price, time);
				break;
			case 22:
				handleGenericPrice(id, 71, price, time);
				break;
			case 24:
				handleGenericPrice(id, 77, price, time);
				break;
			case 25:
				handleGenericPrice(id, 76, price, time);
				break;
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
				// block trade volume
				if (price.trim().length() > 0)
				{
					try
					{
						// Rounds to the nearest whole volume by adding 0.5 and truncating: 12.6
						// gives 13.1, then 13. Blank prices never reach this point, and parse
						// failures are only logged.
						int vol = (int) ((Double.parseDouble(price) + 0.5D));
						handleBlockTrade(id, type, vol, time);
					}
					catch (NumberFormatException nfe)
					{
						logger.error("Unparsable price : '" + price + "' for price type " + 38);
					}
				}
				break;
			case 43:
				handleGenericPrice(id, 90, price, time);
				break;
			case 44:
				handleGenericPrice(id, 91, price, time);
				break;
			case 45:
				handleGenericPrice(id, 92, price, time);
				break;
			case 46:
				handleGenericPrice(id, 93, price, time);
				break;
			case 47:
				handleGenericPrice(id, 94, price, time);
				break;
			case 48:
				handleGenericPrice(id, 95, price, time);
				break;
				

		}
	}

	protected abstract void handleGenericPrice(String id, int type,
			String price, Date time);

	protected abstract void handleBlockTrade(String id, int type, int vol,
			Date time);

	public abstract void handlePrice(Message m);

	/**
	 * When we have just connected we need to subscribe to all the currently
	 * registered subscriptions.
	 */
	void subscribeToContracts()
	{
        // Holds the set's lock during the resend, so subscribe and unsubscribe wait until every
        // stored subscription has been sent.
        synchronized (subscriptions)
        {
            for (SubscriptionObject next : subscriptions)
            {
                // A failed send drops the connection through sendMessage, which ends the read loop
                // in handleConnection.
                sendMessage(next.getSubscriptionMessage(true));
            }
        }
    }

	/**
	 * This message is used initially to synch the client and this feed
	 * 
	 * @param freq int
	 */
	public void synch(int freq)
	{
		// Initialize the ClientSyncMessage
		ClientSyncMessage m = new ClientSyncMessage(freq, getEnvironmentType(), version, username);

		// A write failure is only logged and the connection carries on; theSock must already be
		// assigned.
		try
		{
			theSock.writeMessage(m);
		}
		catch (MsgHandlerException e)
		{
			logger.error("Could not synch", e);
		}
	}

	public void subscribe(String ex, String con, String dt)
	{
        synchronized (subscriptions)
        {
            SubscriptionObject o = new SubscriptionObject(ex, con, dt);
            // Stored even while disconnected so the next connection sends it; a duplicate is not
            // added again but is still re-sent when connected.
            subscriptions.add(o);
            if (isConnected())
            {
                sendMessage(o.getSubscriptionMessage(true));
            }
        }
    }

	/**
	 * Sends the given message to the market data feed.
	 * in case of error closes the connection to the price feed.
	 * @param m - message
	 */
	private void sendMessage(Message m) {
		try
		{
			// Writes nothing while no socket is open; the subscription set still records the
			// change.
			if (theSock != null)
			{
				theSock.writeMessage(m);
			}
		}
		catch (MsgHandlerException err)
		{
			logger.error("Could not send message with ID " + m.getID() + ", dropping connection", err);
			// Clears bConnected so the loop in handleConnection ends and the connect thread moves
			// on.
			dropCurrentConnection();
		}
	}

	public void unsubscribe(String ex, String con, String dt)
	{
		unsubscribe(ex, con, dt, false);
	}

	/**
	 * 
	 * @param ex
	 * @param con
	 * @param dt
	 * @param force - if true, will send a subscription deletion even if there is no current subscription.
	 */
	public void unsubscribe(String ex, String con, String dt, boolean force)
    {
        synchronized (subscriptions)
        {
            SubscriptionObject so = new SubscriptionObject(ex, con, dt);
            // With force set, a deletion is sent even for a subscription that is not in the set;
            // the remove is then a no-op.
            if (subscriptions.contains(so) || force)
            {
                subscriptions.remove(so);
                sendMessage(so.getSubscriptionMessage(false));
            }
        }
    }

    protected Set<SubscribedContract> getPriceSubscriptions()
    {
        HashSet<SubscribedContract> result;
        synchronized (subscriptions)
        {
            // Returns a copy built under the lock that holds only instrument-level subscriptions;
            // exchange and contract entries have no date and are left out.
            result = new HashSet<>(subscriptions.size());
            for (SubscriptionObject subscription : subscriptions)
            {
                if (subscription.date != null)
                {
                    result.add(new SubscribedContract(subscription.exchange, subscription.contract, subscription.date));
                }
            }
        }
        return result;
    }

    public Priceable getPriceable(String code){
    	// Returns null until a subscription manager is set.
    	if (priceSubscriptionMgr != null){
    		return priceSubscriptionMgr.getPriceable(code);
    	}
    	
    	return null;
    }
	
	/**
	 * Splits the code on slashes into at most three parts and keeps the fields the type needs.
	 * EX/CON/DT gives EX, CON and DT for TRADABLE, EX and CON for COMMODITY, and EX alone for
	 * EXCHANGE. A null or empty code returns null.
	 */
	public SubscriptionObject getSubscriptionObject(String code, SubscriptionType type) {
		SubscriptionObject subObj = null;
		
		if (code != null && code.length() > 0){
			String[] arrCode = code.split("/", 3);
			
			switch (type){
				case COMMODITY:
					subObj = new SubscriptionObject(arrCode[0], arrCode[1], null);
					break;
				case EXCHANGE:
					subObj = new SubscriptionObject(arrCode[0], null, null);
					break;
				default: //TRADABLE
					subObj = new SubscriptionObject(arrCode[0], arrCode[1], arrCode[2]);
			}
		}
		
		return subObj;
	}
	
	protected boolean isSubScribed(String instrumentName) {
		// True if the instrument itself, its contract or its whole exchange is subscribed;
		// EX/CON/DT matches a stored EX/CON entry.
		return (subscriptions.contains(getSubscriptionObject(instrumentName, SubscriptionType.TRADABLE))) ||
				(subscriptions.contains(getSubscriptionObject(instrumentName, SubscriptionType.COMMODITY))) ||
				(subscriptions.contains(getSubscriptionObject(instrumentName, SubscriptionType.EXCHANGE)));
	}

	

	/**
	 * Subscription key and message builder; a null contract means the whole exchange, and a null
	 * date means the whole contract.
	 */
	class SubscriptionObject
	{
        String exchange;
        String contract;
        String date;

        /**
         * Create a subscription for an exchange, a contract or a single instrument
         * 
         * @param ex exchange
         * @param con contract, or null for the whole exchange
         * @param dt date, or null for the whole contract
         */
        SubscriptionObject(String ex, String con, String dt) {
            exchange = ex; contract = con; date = dt;
        }

        /**
         * Picks the message level from the fields that are filled: no contract gives an exchange
         * broadcast message (206 or 207), no date gives a contract message (210 or 211), and
         * otherwise an instrument message (202 or 203). The first ID of each pair subscribes and
         * the second removes.
         */
        public Message getSubscriptionMessage(boolean subscribe)
        {
            if (contract == null || contract.length() == 0)
            {
                int id = subscribe ? 206 : 207;
                SubscriptionBroadcastMessage m = (SubscriptionBroadcastMessage) MessageFactory.getInstance().uniqueMessage(id);
                m.setExchange(exchange);
                return m;
            }
            else if (date == null || date.length() == 0)
            {
                int id = subscribe ? 210 : 211;
                SubscriptionMessage m = (SubscriptionMessage) MessageFactory.getInstance().uniqueMessage(id);
                m.setInstrumentDetails(exchange, contract);
                return m;
            }
            else
            {
                int id = subscribe ? 202 : 203;
                SubscriptionMessage m = (SubscriptionMessage) MessageFactory.getInstance().uniqueMessage(id);
                m.setInstrumentDetails(exchange, contract, date);
                return m;
            }
        }
        
        /**
         * This string is used for hashing and as the code for looking up the priceable when
         * blanking.
         */
        public String toString()
        {
            String str = exchange + "/" + contract;
            if (date != null)
            {
                str += "/" + date;
            }
            return str;
        }

        @Override
        public int hashCode()
        {
            // Hashes the string form, so subscriptions that are equal field by field get the same
            // hash.
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof SubscriptionObject))
            {
                return false;
            }
            SubscriptionObject o = (SubscriptionObject) other;
            return ((exchange == null && o.exchange == null) || exchange.equals(o.exchange)) &&
                    ((contract == null && o.contract == null) || contract.equals(o.contract)) &&
                    ((date == null && o.date == null) || date.equals(o.date));
        }
    }

    public static enum SubscriptionType{
    	TRADABLE,
    	COMMODITY,
    	EXCHANGE
    	;
    }
    
	/**
	 * Read-only view of an instrument subscription, handed out by getPriceSubscriptions.
	 */
	public static class SubscribedContract
    {
        String exchange;
        String contract;
        String date;

        SubscribedContract(String exchange, String contract, String date)
        {
            this.exchange = exchange;
            this.contract = contract;
            this.date = date;
        }

        public String getExchange()
        {
            return exchange;
        }

        public String getContract()
        {
            return contract;
        }

        public String getDate()
        {
            return date;
        }

        public String toString()
        {
            return exchange + "/" + contract + "/" + date;
        }
    }

    @Override
    public void dropCurrentConnection()
    {
        // Only clears bConnected; handleConnection closes the socket once its read loop notices.
        super.dropCurrentConnection();
        logger.warn("PDD connection stopped");
    }

    public String getAddress()
    {
        // Returns a dash before any connection attempt has chosen an address.
        AddressAndPort address = getCurrentAddress();
        if (address == null)
        {
            return "-";
        }
        return address.toString();
    }

    /**
     * The status handler that receives operational status messages also serves as the connectivity
     * manager.
     */
    public ConnectivityStatusMgr getConnectivityMgr(){
    	return statusMessageHandler;
    }
    
	/**
	 * Needs a non-null manager, since its version and user are read at once for later sync
	 * messages; the manager also enables DOM checks, priceable lookup and exchange messages.
	 */
	public void setPriceSubscriptionManager(PriceSubscriptionManager subscriptionMgr)
	{
		priceSubscriptionMgr = subscriptionMgr;
		setVersionAndUser(subscriptionMgr.getApiVersion(), subscriptionMgr.getApiUser());
	}

	public void setVersionAndUser(String version, String username) {
		this.version = version;
		this.username = username;
	}

	public void setPriceBlankingFlag(boolean blankingFlag) {
		// Rebuilds the list only when the flag actually changes.
		if (this.blankingFlag != blankingFlag){
			this.blankingFlag = blankingFlag;
			
			setPricesToBlank();
		}
	}

	/**
	 * A null priceable is ignored; otherwise each listed index is cleared.
	 */
	public void blankPrices(Priceable priceable) {
		if (priceable != null){
			for (Integer priceIndex : pricesToBlank) {
				priceable.clearPrice(priceIndex);
			}
		}
	}
}

/*
 * Replays a recorded STAS comms log as if it were a live connection, and can write selected items
 * out to a new log. setLoadDirectory opens comms.log and wraps it in a StasLogFileMessageChannel.
 * getLogItem pulls records through getNextDeferred, which filters them and turns each record that
 * has a MessageHandler receiver into a DeferredMessage play item; other records go into the
 * message queue. Playing an item either hands its object to its handler and wakes the run thread,
 * or, in DingoServer mode, appends the object's original text to a MessageList. run only idles
 * until close clears running, while the shared fields moreToLoad, cachedItem and socket tie
 * loading, caching and closing together.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.dingo.DingoPlayer;
import com.peltalor.util.dingo.LogPlayerItemCreator;
import com.peltalor.util.dingo.MessageList;
import com.peltalor.util.dingo.MessageLogger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class StasLogConnection extends AbstractStasConnection implements DingoPlayer
{
    private static final String THREAD_NAME = "Stas Log Connection";
	private static final Logger logger = Logger.getLogger(StasLogConnection.class.getName());

	/**
	 * True while the log may still yield records; cleared at end of input or on a read failure,
	 * and set again whenever a channel is opened or a directory is loaded.
	 */
	private         boolean         moreToLoad = true;
	private         MessageChannel  socket = null;
	private 		InputStream		inputLogFile;
	/**
	 * The one record read ahead by getLogItem, held until the player asks for a sequence number at
	 * or past its own.
	 */
	private			DingoPlayItem	cachedItem = null;
    private         MessageLogger   dingoSaver;
    private         Map<String, Pattern>   filter;
    /**
     * Receives records that have no MessageHandler receiver; also passed to StasObject.copy when
     * play items are copied.
     */
    private         MessageQueue	queue = new MessageQueue();
    private         boolean running = false;
    /**
     * Set only by the MessageList constructor; it makes play collect original message text instead
     * of calling handlers.
     */
    private         boolean isDingoServer = false;
    private         AbstractStasSocketConnection sc;
    private         MessageList messages;


    public StasLogConnection() throws FileNotFoundException 
    {
        super(THREAD_NAME);
        // The handler-list constructor skips these two registrations and registers its handlers on
        // the queue instead.
        queue.registerForClientUse();
        queue.registerForServerUse();
	}
    public StasLogConnection(StasConnection sc) throws FileNotFoundException 
    {
    	this();
    	// The cast throws ClassCastException unless sc is an AbstractStasSocketConnection.
    	this.sc = (AbstractStasSocketConnection)sc;
	}
    
    public StasLogConnection(MessageList msgs) throws FileNotFoundException
    {
    	this();
        isDingoServer = true;
    	messages = msgs;
	}

    public StasLogConnection(List<MessageHandler> messageHandlers) throws FileNotFoundException
    {
        // Calls super directly rather than this(), so the queue gets the given handlers but no
        // client or server registration.
        super(THREAD_NAME);
        for (MessageHandler mh : messageHandlers){
        	queue.registerMessageHandler(mh);
        }
	}

    @Override
    public boolean write(StasObject object) 
    {
        try
        {
            // Before a channel exists there is nowhere to send, so the write reports failure
            // without throwing.
            if (socket == null)
            {
                return false;
            }
            object.send(socket);
            return true;
        }
        catch (IOException e)
        {
        	logger.error( "write error", e);
            // A failed send ends the whole connection, closing the log channel and its input
            // stream.
            close();
        }
        return false;
    }
    
    @Override
    public void close() 
    {
        setConnectionState(ConnectionState.CLOSED);
    	running = false;
    	// Wakes the run loop so that it sees running cleared and ends.
    	synchronized (this) {
    		notify();
    	}
        try 
        {
        	// Closing the channel closes the input stream it wraps; the reference is then dropped,
        	// and getNextDeferred creates a new channel when it finds none.
        	if (socket != null)
        	{
        		socket.close();
        	}
        } catch (IOException e1) {
        	logger.error(e1.getLocalizedMessage(), e1);
        }
        socket = null;
    }

	@Override
	public void setAutomaticReconnectingEnabled(boolean automaticReconnection) {}

	@Override
	public boolean getAutomaticReconnectingEnabled() {
		// Reconnection is always reported as off, and the setter above ignores its argument.
		return false;
	}

	@Override
	public void run() {
        // Set up the log file channel
        setUpConnection();

        // Wait until stopped; playing an item notifies this object
        while (running)
        {

            // Each notify, from play or close, wakes the wait; the loop then checks running again,
            // so a wakeup from play just returns to waiting and only close ends the thread. If
            // setUpConnection did not connect, running stays false and this loop is skipped.
            try {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    }                	
                }

			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
        }
        logger.warn("STAS Log Connection stopped");
	}

    private void setUpConnection()
    {
        try
        {
        	logger.info("connecting");
        	setConnectionState(ConnectionState.CONNECTING);
        	// Opens a fresh channel over the current inputLogFile, replacing any channel
        	// setLoadDirectory made; with no input stream the channel reports not connected,
        	// running stays false and run returns at once.
        	socket = getSocket();
        	if (socket != null && socket.isConnected()) {
        		setConnectionState(ConnectionState.CONNECTED);
        		running = true;
        	}
        }
        catch (IOException e)
        {
        	logger.error( "Connection error", e);
            close();
        }
    }

	/**
	 * Returns the next record only once the player's position reaches it: a record is read ahead
	 * into cachedItem and handed over when its header sequence is at most sequenceNumber. For
	 * example, with a cached item of sequence 10, a call with 7 returns null and keeps the item,
	 * and a call with 12 returns it and clears the cache. Any read error, end of file included,
	 * clears moreToLoad and yields null.
	 */
	public DingoPlayItem getLogItem(int sequenceNumber) throws Exception
	{
		if (cachedItem == null)
		{
			try
			{
				cachedItem = getNextDeferred();
			}
			catch (EOFException e)
			{
				moreToLoad = false;
				return null;
			}
			catch (IOException e)
			{
				moreToLoad = false;
				e.printStackTrace();
				return null;
			}
		}
		if (cachedItem != null && cachedItem.getHeader().getSequence() <= sequenceNumber)
		{
			DingoPlayItem result = cachedItem;
			cachedItem = null;
			return result;
		}
		else
		{
			return null;
		}
	}

	// The message is built at offset 2 of the buffer; the first two bytes are left out
	public String recreateMessage(StasMessage message) {
		// The value buildMessage returns is used as an end index in buffer: with len 52 the string
		// covers bytes 2 to 51, that is 50 characters decoded in the platform default charset.
		byte[] buffer = new byte[20000];
		int len = message.buildMessage(buffer, 2);
		return new String(buffer, 2, len - 2);
	}

	protected MessageChannel getSocket() throws IOException 
	{
		moreToLoad = true;
		// Sets the inherited state field straight to CONNECTED without going through
		// setConnectionState, and rearms moreToLoad for the new channel.
		state = ConnectionState.CONNECTED;
		return new StasLogFileMessageChannel(inputLogFile);
	}

	/**
	 * Gives the player one creator per STAS object type it can insert as a new received item;
	 * positions use MESSAGE_HANDLER_SOD rather than MESSAGE_HANDLER.
	 */
	public List<LogPlayerItemCreator> getCreators() {
		ArrayList<LogPlayerItemCreator> result = new ArrayList<LogPlayerItemCreator>();
		
		result.add(new StasObjectCreator<StasOrderInfo>(StasOrderInfo.class, StasOrderInfo.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<STASContractDate>(STASContractDate.class, STASContractDate.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasContract>(StasContract.class, StasContract.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasExchange>(StasExchange.class, StasExchange.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasCurrency>(StasCurrency.class, StasCurrency.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasOrderType>(StasOrderType.class, StasOrderType.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasPosition>(StasPosition.class, StasPosition.MESSAGE_HANDLER_SOD));
		result.add(new StasObjectCreator<DownloadComplete>(DownloadComplete.class, DownloadComplete.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasRatingException>(StasRatingException.class, StasRatingException.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<ReportDownloadComplete>(ReportDownloadComplete.class, ReportDownloadComplete.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasFill>(StasFill.class, StasFill.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasGTStatusUpdate>(StasGTStatusUpdate.class, StasGTStatusUpdate.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasPreAllocatedOrderIDs>(StasPreAllocatedOrderIDs.class, StasPreAllocatedOrderIDs.MESSAGE_HANDLER));
		result.add(new StasObjectCreator<StasTraderAccount>(StasTraderAccount.class, StasTraderAccount.MESSAGE_HANDLER));
	
		return result;
	}

	public String getDingoPlayerName() {
		return "stas";
	}

	public boolean hasMoreToLoad() {
		// A read-ahead item still counts as more to load after the input itself is exhausted.
		return moreToLoad || cachedItem != null;
	}

	public void save(DingoPlayItem item) throws IOException {
		// The object's message text is rebuilt before logging. dingoSaver is assigned only in
		// setSaveDirectory, which must therefore be called first.
		item.reCreateMessage();
		dingoSaver.log(item.getOriginalMessage(), item.getHeader());
	}

	public boolean setLoadDirectory(File directory) {
		// Resets read state and closes any previous input before opening comms.log in the given
		// directory; when the file cannot be opened it returns false with moreToLoad cleared.
		moreToLoad = true;
		cachedItem = null;
		if (inputLogFile != null)
		{
			try {
				inputLogFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File file = new File(directory, "comms.log");
		try {
			inputLogFile = new FileInputStream(file);
			socket = getSocket();
			return true;
		} catch (IOException e) {
			moreToLoad = false;
			return false;
		}
	}

	public void setSaveDirectory(File directory) throws FileNotFoundException {
		File f = new File(directory, "comms.log");
		// FileOutputStream truncates any existing comms.log in the directory.
		FileOutputStream saveFile = new FileOutputStream(f);
		dingoSaver = new MessageLogger(saveFile, "stas");		
	}

	/** The message tag each filter key is read from, as AbstractStasObject.isFilteredOut reads it. */
	private static final Map<String, String> FILTER_TAGS = new HashMap<String, String>();
	static {
		FILTER_TAGS.put("Exchange", "Ex");
		FILTER_TAGS.put("Commodity", "C");
		FILTER_TAGS.put("Contract", "CD");
		FILTER_TAGS.put("Order", "OID");
	}

	public String[] getFilterKeys() {
		// Must stay in step with FILTER_TAGS, since passFilter looks each key up there.
		return new String[] { "Exchange", "Commodity", "Contract", "Order" };
	}

	public void setFilter(Map<String, Pattern> filter) {
		// The map is kept by reference; null turns filtering off.
		this.filter = filter;
	}

	@SuppressWarnings("unchecked")
	protected DeferredMessage<?> getNextDeferred() throws IOException
	{
		// Opens a channel on demand, for example after close has dropped it.
		if (socket == null )
		{
			socket = getSocket();
		}

		StasMessage m = null;
		// Messages with no MessageHandler receiver go through the queue and filtered-out messages
		// are skipped, and the loop reads on; only a handled message comes back as a play item. A
		// null read ends the loop.
		while (m == null && inputLogFile != null)
		{
			m = socket.read();
			if (m == null)
				break;
			if (passFilter(m)) {
				MessageReceiver mr = queue.getReceiver(m);
				// Only a MessageHandler receiver can build the StasObject that a DeferredMessage
				// carries.
				if (mr instanceof MessageHandler<?>)
				{
					return new DeferredMessage<StasObject>((MessageHandler<StasObject>)mr, 
							((MessageHandler<StasObject>)mr).getStasObject(m), 
							m.logHeader);
				}
				queue.addMessage(m, this);
			}
			m = null;
		}
		// Reached at end of input or when no input file is loaded; either way loading stops.
		moreToLoad = false;
		return null;
	}

	/**
	 * A message passes unless some filtered tag is present and its value fails a whole-string
	 * match. For example, with Exchange mapped to CME|LME, a message with Ex=CME passes, one with
	 * Ex=ICE is rejected, and one with no Ex tag passes.
	 */
	private boolean passFilter(StasMessage m) {
		if (m == null)
			return false;
		if (filter == null)
			return true;
		for (String key : filter.keySet())
		{
			String value = m.getValue(FILTER_TAGS.get(key));
			if (value != null)
			{
				Pattern p = filter.get(key);
				Matcher matcher = p.matcher(value);
				if (!matcher.matches())
					return false;
			}
		}
		return true;
	}

	/**
	 * Builds blank play items of one STAS type, for the player to add as new received messages.
	 */
	private class StasObjectCreator<T extends StasObject> implements LogPlayerItemCreator
	{
		private Class<T> clazz;
		private MessageHandler<T> handler;

		public StasObjectCreator(Class<T> clazz, MessageHandler<T> handler)
		{
			this.handler = handler;
			this.clazz = clazz;
		}

		public DingoPlayItem createReceived(long sequence) {
			try {
				// The header carries the requested sequence, the current time in the log time
				// format and the RECEIVED tag, so play will deliver the item.
				DingoLogHeader lh = new DingoLogHeader(sequence, 0, ((SimpleDateFormat)MessageLogger.LOG_TIME_FORMAT.get()).format(new Date()), MessageLogger.LogMessageTag.RECEIVED_MESSAGE);
				// newInstance needs an accessible no-argument constructor; otherwise the error is
				// printed and null is returned.
				return new DeferredMessage<T>(handler, clazz.newInstance(), lh);
			} catch (InstantiationException e) {
				System.out.println("Cannot create " + clazz.getName());
			} catch (IllegalAccessException e) {
				System.out.println("Cannot create " + clazz.getName());
			}
			return null;
		}
		
		public String toString()
		{
			return clazz.getSimpleName();
		}

	}

	
	/**
	 * Binds a decoded StasObject to the handler that will receive it and to the log header it was
	 * read with, so delivery waits until the item is played.
	 */
	private class DeferredMessage<T extends StasObject> implements DingoPlayItem
	{
		private MessageHandler<T>	handler;
		private T					object;
		private DingoLogHeader		header;
		private String				failureReason;
		private boolean isEnabled = true;

		private DeferredMessage(MessageHandler<T> handler, T object, DingoLogHeader header) {
			this.handler = handler;
			this.object = object;
			this.header = header;
		}
		
		public boolean isEnabled()
		{
			return isEnabled;
		}
		
		public void setEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}

		@Override
		public String toString()
		{
			return object.getClass().getSimpleName() + "," + object.getDestination();
		}

		public boolean play() {
			// Disabled items and records not logged as received are skipped, yet play still
			// reports success.
			if (isEnabled && header.getTag() == MessageLogger.LogMessageTag.RECEIVED_MESSAGE)
			{
				if(isDingoServer) // DingoServer
				{
					// In server mode only AbstractStasObject instances contribute text; other
					// objects are dropped.
					if (object instanceof AbstractStasObject)
		        	{
		        		AbstractStasObject aso = (AbstractStasObject)object;
		        		
		        		String msg = aso.getOriginalMessage();
		        		messages.add(msg);	        		
		        	}
		        }
		        else
		        {
					handler.newObject(object, StasLogConnection.this);
					// Wakes the run loop, which only goes back to waiting while running is still
					// set.
					synchronized (StasLogConnection.this) {
						StasLogConnection.this.notify();
					}
		        }
			}
			return true;
		}
		public boolean match(Pattern pattern) {
			if (object instanceof AbstractStasObject)
			{
				AbstractStasObject aso = (AbstractStasObject)object;
				String originalMsg = aso.getOriginalMessage();
				// The whole original message must match; a partial match returns false.
				return pattern.matcher(originalMsg).matches();
			}
			return false;
		}
		public Date getTimeStamp() {
			return header.getTimeStamp();
		}
		
		public DingoLogHeader getHeader() {
			return header;
		}
		public Object getObject() {
			return object;
		}
		public String getOriginalMessage() {
			if (object instanceof AbstractStasObject)
			{
				AbstractStasObject aso = (AbstractStasObject)object;
				return aso.getOriginalMessage();
			}
			// Objects without an original message text yield an empty string.
			return "";
		}
		public void reCreateMessage() {
			if (object instanceof AbstractStasObject)
			{
				AbstractStasObject aso = (AbstractStasObject)object;
				aso.recreateMessage(StasLogConnection.this, handler);
			}
		}
		public DingoPlayer getLogPlayer() {
			return StasLogConnection.this;
		}
		public boolean isFilteredOut(DingoFilter filter) {
			return object.isFilteredOut(filter);
		}
		@SuppressWarnings("unchecked")
		public DingoPlayItem copy() {
			// The copy shares the handler, gets a copied header, starts enabled and has no failure
			// reason; null from object.copy gives no item.
			T stasObject = (T) object.copy(queue);
			if (stasObject == null)
				return null;
			return new DeferredMessage<T>(handler, stasObject, new DingoLogHeader(header));
		}
		public String getFailureReason() {
			return failureReason;
		}
		public void setFailureReason(String reason) {
			failureReason = reason;
		}
	}
}

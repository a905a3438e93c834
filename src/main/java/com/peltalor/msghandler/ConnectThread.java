package com.peltalor.msghandler;

import com.peltalor.api.demo.DemoPriceMessageSocket;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.EnvironmentType;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;

import java.net.Socket;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Reconnect loop: each attempt takes the next address round robin, and after a drop or failure it
 * waits the reconnection interval and tries again.
 */
public abstract class ConnectThread implements Runnable
{

	protected final Logger logger = Logger.getLogger(ConnectThread.class);
	protected final Vector connectionListeners = new Vector();
	protected boolean bConnected = false;
	protected boolean bTerminate = false;
	protected boolean ssl;
	/**
	 * The MessageLogger to be passed to the MessageSocket used for this connection.
	 */
	protected MessageLogger saveLogger;
	/**
	 * List of internet addresses to use during failover/recovery process.
	 */
	private List<AddressAndPort> addresses;
	/**
	 * The index into List of addresses used for the most recent connection attempt.
	 */
	protected int lastAddressIndex = -1;
	private EnvironmentType environmentType;

	protected ConnectThread()
	{}

	/**
	 * Creates a new ConnectThread
	 * 
	 * @param addresses The IP addresses and ports of the price feeds to connect to AND USE IN ROUND ROBIN FASHION IF A NON FATAL ERROR OCCURS.
	 * @param ssl Whether SSL be enabled or not
	 * @param msgLogger The MessageLogger passed to the socket of each connection
	 */
	public ConnectThread(List<AddressAndPort> addresses, boolean ssl, MessageLogger msgLogger)
	{
		super();
		this.addresses = addresses;
		this.ssl = ssl;
		saveLogger = msgLogger;
	}
	
	/**
	 * Drops the current price feed connnection, thus forcing the ConnectThread to connect to the next available price feed if at least one
	 * additional address exists.
	 */
	public void dropCurrentConnection()
	{
		// Only clears the flag; the subclass read loop watches it and returns, and run() then
		// moves to the next address.
		bConnected = false;
	}
	
	/**
	 * 
	 * @return the current price feed server address or null.
	 */
	public AddressAndPort getCurrentAddress(){
		if (lastAddressIndex>=0 && lastAddressIndex < addresses.size()){
			return addresses.get(lastAddressIndex);
		}
		return null;
	}

	public int getCurrentAddressIndex() {
		return lastAddressIndex;
	}
	
	/**
	 * 
	 * @return next address to use in the round robbin algorithm to find the new price feed.
	 */
	protected AddressAndPort getNextAddress(){
		// Wraps to 0 after the last address, so with 3 addresses the order is 0,1,2,0... An empty
		// list throws.
		lastAddressIndex++;
		if (lastAddressIndex>=addresses.size()){
			lastAddressIndex=0;
		}
		return addresses.get(lastAddressIndex);
	}
	public void run()
	{
		// Only the first failure in a row is logged so an unreachable feed does not flood the log;
		// a successful socket open resets it.
		boolean logException = true;

		while (!bTerminate)
		{
			AddressAndPort priceFeedAddress = getNextAddress();
			
			try
			{
				fireConnectionChangeEvent(ConnectionListener.STATE_CONNECTING);
				
				// In demo mode no network socket is opened and the address is ignored.
				if (DemoContext.INSTANCE.isDemo()){
					handleConnection(new DemoPriceMessageSocket(saveLogger));
				} else {
					Socket s;
					if (!ssl)
					{
						s = new Socket(priceFeedAddress.getAddress(), priceFeedAddress.getPort());
					}
					else
					{
						s = SSLSocketFactory.getDefault().createSocket(priceFeedAddress.getAddress(), priceFeedAddress.getPort());
						((SSLSocket)s).setEnabledProtocols(new String[] {"TLSv1.2"});
						SSLParameters sslParams = ((SSLSocket)s).getSSLParameters();
						sslParams.setEndpointIdentificationAlgorithm("HTTPS");
						((SSLSocket)s).setSSLParameters(sslParams);
					}
					
					logException = true;
					handleConnection(new MessageSocket(s, true, saveLogger));							
				}
				
				bConnected = false;
				
			}
			catch (Exception e)
			{
				if (logException)
				{
					logger.error("Socket (" + priceFeedAddress + ") connection failed: ", e);
					logException = false;
				}
			}

			try
			{
				fireConnectionChangeEvent(ConnectionListener.STATE_CLOSED);

				// The pause also runs after a clean disconnect, so every reconnect waits at least
				// this interval.
				Thread.sleep(MessageFactory.getReconnectionInterval());
			}
			catch (Exception e)
			{}

			logger.info("Socket (" + priceFeedAddress + ") about to retry connection");
		}
	}

	public boolean isConnected()
	{
		return bConnected;
	}

	public void setTerminateFlag()
	{
		bTerminate = true;
	}

	public void addConnectionListener(ConnectionListener cl)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.addElement(cl);
		}
	}

	public void removeConnectionListener(ConnectionListener cl)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(cl);
		}
	}

	protected void fireConnectionChangeEvent(int connectState)
	{
		// Listeners are called while the lock is held and on the connect thread, so a listener
		// that blocks or adds listeners from another thread stalls reconnects.
		synchronized (connectionListeners)
		{
			for (int i = 0; i < connectionListeners.size(); i++)
			{
				ConnectionListener cl = (ConnectionListener) connectionListeners.elementAt(i);
				cl.connectionStateChanged(connectState);
			}
		}
	}

	public abstract void handleConnection(AbstractMessageSocket s);

	public String[] getAllAddresses() {
		String[] result = new String[addresses.size()];
		
		for (int i=0; i<addresses.size(); i++)
		{
			AddressAndPort address = addresses.get(i);
			result[i] = address.toString();
		}
		
		return result;
	}

	public EnvironmentType getEnvironmentType()
	{
		return environmentType;
	}

	public void setEnvironmentType(EnvironmentType environmentType)
	{
		this.environmentType = environmentType;
	}
}

package com.peltalor.api.japi;

import com.peltalor.api.Apim;
import com.peltalor.api.ConnectionLostException;
import com.peltalor.api.Fill;
import com.peltalor.api.LoginException;
import com.peltalor.api.ObjectEvent;
import com.peltalor.api.ObjectKey;
import com.peltalor.api.ObjectType;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.StartupParams;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.User;
import com.peltalor.api.common.StartOfDayPositionAdjustment;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.DownloadComplete;
import com.peltalor.stas.LoginFailed;
import com.peltalor.stas.LoginSucceeded;
import com.peltalor.stas.PatsUser;
import com.peltalor.stas.StasClientSocketConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.TraderAccountGroupTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupTraderAccountPair;
import com.peltalor.stas.TraderAccountGroupUserMapping;
import com.peltalor.stas.TraderAccountGroupUserPair;
import com.peltalor.util.config.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Provides the server side session implementation, handling several logged in
 * users over one connection.
 */
public class JServerSession extends JSession {
	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = Logger.getLogger(JServerSession.class);

	/**
	 * Users are keyed by user id; lookups by login name find them only when the two are equal.
	 */
	private Map<String, JUser>					loggedInUserMap		= new HashMap<String, JUser>();
	/**
	 * Pending logon parameters, keyed by login name, until the matching login success consumes
	 * them.
	 */
	private Map<String, StartupParams>			loggedInRequestMap	= new HashMap<String, StartupParams>();
	private boolean								initialised;

	/**
	 * Construct a ServerSession indicating whether the session is to use live
	 * or simulated STAS server
	 * 
	 * @param live
	 *            (true if the session is connecting to the live STAS server,
	 *            false if the session is connecting to the simulation server)
	 */
	public JServerSession(boolean live) {
		super(live);
	}

	/**
	 * Construct a ServerSession indicating whether the session is to use live
	 * or simulated STAS server and whether the reference data is persisted
	 * 
	 * @param live
	 *            (true if the session is connecting to the live STAS server,
	 *            false if the session is connecting to the simulation server)
	 * @param persistRefData
	 *            (true if the reference data file should be persisted for
	 *            future use)
	 */
	public JServerSession(boolean live, boolean persistRefData) {
		super(live, persistRefData);
	}

	/**
	 * Make sure we only initialise the session once the first time it is used.
	 * Keep a list of login requests for when we log in.
	 */
	@Override
	public boolean initialise(StartupParams params, HashMap initValues) {
		// Only the first call stores its parameters and initialises; later calls return the stored
		// result, so their params are ignored until close() resets the flag.
		if (!initialised) {
			loggedInRequestMap.put(params.userName, params);
			initialised = super.initialise(params, initValues);
		}
		return initialised;
	}

	/**
	 * Send a logon request to the server. Stores the request in a map the
	 * client session can use to retrieve information it may require during the
	 * login process
	 * 
	 * @param sp
	 *            (the startup with the params required to process the login
	 *            requested)
	 */
	public synchronized void sendLogonRequest(StartupParams sp) {
		StasConnection connection = getConnection();
		try {
			// Stored before sending so the success handler can find the parameters even if the
			// reply arrives quickly.
			loggedInRequestMap.put(sp.userName, sp);
			if (connection instanceof StasClientSocketConnection) {
				((StasClientSocketConnection) connection).sendLogonRequest(sp.userName, sp.password, sp.newPassword,
						sp.applicationID, sp.applicationVersion, getSessionDescription(), sp.licence, false,
						sp.isGateway, sp.oneTimePassword, sp.senderCompId, sp.targetCompId);
			}
		} catch (IOException e) {
			LOGGER.error("Failed to send login request for user " + sp.userName, e);
			// A failed send closes the shared connection, which affects every user logged in over
			// it.
			connection.close();
		} catch (LoginException le) {
			fireLoginFailedEvent(le.getMessage());
		}
	}

	/**
	 * Sends a logoff request for a specific user. If the user is found in the
	 * map, the loggedIn field is set to false. If the connection is not active
	 * the logoff is flagged to be sent once the connection is back.
	 * 
	 * @param userName
	 *            (the user identifier i.e. Login Name)
	 */
	@Override
	public void sendLogOffRequest(String userName) {
		try {
			StasConnection connection = getConnection();
			if (connection instanceof StasClientSocketConnection) {
				synchronized (loggedInUserMap) {
					// When the link is down the logoff is not sent but flagged, and the reconnect
					// handler resends it.
					final boolean connectionActive = isLoggedIn();
					if (connectionActive) {
						((StasClientSocketConnection) connection).sendLogOff(userName);
					}
					JUser user = loggedInUserMap.get(userName);
					if (user != null) {
						// The user is marked logged out at once, whether or not the logoff went to
						// the server.
						user.setLogoffRequested(!connectionActive);
						user.setLoggedIn(false);
					}
				}
			}
		} catch (IOException ie) {
			throw new ConnectionLostException(ie.getMessage(), ie);
		}
	}

	/**
	 * Handles login success for this client. Also, handle login success for all
	 * other users that have logged in.
	 */
	@Override
	protected void handleLoginSuccess(StasConnection connection, LoginSucceeded object) {
		handleLoginSucceededMessage(connection, object);
	}

	@Override
	protected JUser handleLoginSucceededMessage(StasConnection connection, LoginSucceeded object) {
		JUser user = super.handleLoginSucceededMessage(connection, object);
		if (user != null) {
			// The request may have been stored under the login name or the user id, so both keys
			// are tried; removing it keeps the map from growing.
			StartupParams params = loggedInRequestMap.remove(user.getLoginName());
			if (params == null) {
				params = loggedInRequestMap.remove(user.getUserId());
			}
			if (params != null) {
				user.setSenderLocationId(params.senderLocationID);
				user.setApim(params.apim);
			}
			synchronized (loggedInUserMap) {
				loggedInUserMap.put(user.getUserId(), user);
			}
		}
		if (isDownloadComplete()) {
			// The link only advances to state 3 once the reference download has finished.
			stasLinkState = 3;
		}
		return user;
	}

	/**
	 * Gets the list of logged in user names.
	 * 
	 * @return (list of logged in users)
	 */
	Collection<String> getLoggedInUserNames() {
		// Returns a live view of the map, not a copy; callers iterating it are not protected by
		// the map lock.
		return loggedInUserMap.keySet();
	}

	/**
	 * Gets the list of logged in users.
	 * 
	 * @return (list of logged in users)
	 */
	Collection<JUser> getLoggedInUsers() {
		return loggedInUserMap.values();
	}

	@Override
	protected void handleLoginFailedMessage(StasConnection connection, LoginFailed object) {
		// Failures from a connection other than the current one are ignored, so a stale socket
		// cannot report a failure for the live session.
		if (connection != getConnection()) {
			return;
		}
		LOGGER.error("User Logon Failed " + object.getReason());
		notifyLoginFailed(object);
	}

	@Override
	public synchronized User getUser(String userName) {
		return loggedInUserMap.get(userName);
	}

	public String getSenderLocationID(String userName) {
		User user = getUser(userName);
		// Falls back to the session-wide value when the user is not known.
		return user != null ? user.getSenderLocationId() : getSenderLocationID();
	}

	public Apim getAPIM(String userName) {
		User user = getUser(userName);
		return user != null ? user.getApiM() : getAPIM();
	}

	/**
	 * Closes the session and allows it to be initialised again.
	 */
	@Override
	public void close() {
		super.close();
		// Cleared after closing so the next initialise() call runs the full setup again.
		initialised = false;
	}

	/**
	 * Remove the user from the user map.
	 * 
	 * @param userName
	 *            (the user identifier i.e. the login name)
	 */
	public synchronized void closeUserSession(String userName) {
		loggedInRequestMap.remove(userName);
		// Only the user id key is removed; an entry stored under a different login name stays.
		loggedInUserMap.remove(userName);
	}

	/**
	 * Returns whether this user is logged in or not.
	 * 
	 * @param userName
	 *            (the user identifier i.e. Login Name)
	 * @return (<code>true</code>, if the user is logged in)
	 */
	public boolean isUserLoggedIn(String userName) {
		User user = getUser(userName);
		return user != null && user.isLoggedIn();
	}

	@Override
	protected void registerUpdaters() {
		super.registerUpdaters();
		registerUpdater(TraderAccountGroupTraderAccountMapping.getUpdater(this));
		registerUpdater(TraderAccountGroupUserMapping.getUpdater(this));
		registerUpdater(TraderAccountGroupTraderAccountPair.getUpdater(this));
		registerUpdater(TraderAccountGroupUserPair.getUpdater(this));
		registerUpdater(PatsUser.getUpdater(this));
		registerUpdater(ContractCategoryTraderAccountMapping.getUpdater(this));
		registerUpdater(ContractCategoryContractMapping.getUpdater(this));
	}

	@Override
	protected void notifyOrderInfoUpdate(OrderInfo oInfo) {
		super.notifyOrderInfoUpdate(oInfo);
		// Each notify override keeps the base notification and also posts an event keyed by user
		// and type so per-user listeners receive it.
		postObjectEvent(new ObjectEvent(oInfo, new ObjectKey(oInfo.getUser(), ObjectType.ORDER_INFO), this));
	}

	@Override
	protected void notifyPositionUpdate(PositionAdjustment pAdj) {
		super.notifyPositionUpdate(pAdj);
		if (pAdj instanceof Fill) {
			postObjectEvent(new ObjectEvent(pAdj, new ObjectKey(((Fill) pAdj).getUserName(), ObjectType.FILL), this));
		} else {
			// Non-fill adjustments carry no user, so they are posted under an empty user key.
			postObjectEvent(new ObjectEvent(pAdj, new ObjectKey("", ObjectType.POSITION_UPDATE), this));
		}
	}

	@Override
	protected void notifySODPositionDelete(StartOfDayPositionAdjustment sodAdj) {
		super.notifySODPositionDelete(sodAdj);
		postObjectEvent(new ObjectEvent(sodAdj, new ObjectKey("", ObjectType.POSITION_DELETE), this));
	}

	@Override
	protected void notifyLoginFailed(LoginFailed object) {
		super.notifyLoginFailed(object);
		postObjectEvent(new ObjectEvent(object, new ObjectKey(object.getUserName(), ObjectType.LOGON_FAIL), this));
	}

	/**
	 * Notifies the listeners on successful login
	 */
	@Override
	protected void notifyLoginSuccess(LoginSucceeded object) {
		super.notifyLoginSuccess(object);
		postObjectEvent(new ObjectEvent(object, new ObjectKey(object.getUserID(), ObjectType.LOGON_SUCCESS), this));
	}

	/**
	 * Notifies listeners on completion of reference data download
	 * 
	 */
	@Override
	protected void notifyDownloadComplete(DownloadComplete object) {
		super.notifyDownloadComplete(object);
		// Download completion is posted under the system user, since it is not tied to one login.
		postObjectEvent(
				new ObjectEvent(object, new ObjectKey(Config.getSystemUser(), ObjectType.DOWNLOAD_COMPLETE), this));
	}

	/**
	 * This method is invoked when connection state changes
	 */
	@Override
	public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
		super.stasConnectionStateChanged(oldState, newState);
		if (ConnectionState.CONNECTED == newState) {
			synchronized (loggedInUserMap) {
				Iterator<String> userNameIterator = loggedInUserMap.keySet().iterator();
				while (userNameIterator.hasNext()) {
					JUser user = loggedInUserMap.get(userNameIterator.next());
					// Logoffs deferred while disconnected are sent now; the flag is cleared first
					// so a second reconnect does not resend them.
					if (user.isLogoffRequested()) {
						user.setLogoffRequested(false);
						final String userName = user.getUserId();
						// Sent on a new thread because sendLogOffRequest locks the user map, which
						// this thread already holds; each call creates an executor that is never
						// shut down.
						Executors.newSingleThreadExecutor().execute(new Runnable() {
							@Override
							public void run() {
								try {
									sendLogOffRequest(userName);
								} catch (ConnectionLostException e) {
									LOGGER.error("Error while sending logoff request for user " + userName, e);
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Gets the users for the given {@link TraderAccount}: the named user when
	 * no account is given, otherwise all logged in users.
	 */
	public List<User> getTAGUsers(TraderAccount ta, String userName) {
		List<User> setUsers = new ArrayList<User>();
		if (ta == null) {
			// With no account, the named user is added even if not found, so the list may hold
			// null.
			setUsers.add(getUser(userName));
		} else {
			setUsers.addAll(getLoggedInUsers());
		}
		return setUsers;
	}

	/**
	 * Gets the names of the users permitted to trade the given
	 * {@link TraderAccount}, or the named user when no account is given.
	 */
	public List<String> getTAGUserNames(TraderAccount ta, String userName) {
		List<String> setUsers = new ArrayList<String>();
		if (ta == null) {
			setUsers.add(userName);
		} else {
			Permissions registry = Permissions.getInstance();
			for (String user : getLoggedInUserNames()) {
				// Only logged-in users permitted to trade this account are included.
				if (registry.isPermitted(user, Permissions.AccessSubject.TRADER_ACCOUNT,
						Permissions.AccessAction.TRADE, ta.getName())) {
					setUsers.add(user);
				}
			}
		}
		return setUsers;
	}

	public Set<String> getTraderAccounts(String userName) {
		return Permissions.getInstance().getTraderAccounts(userName);
	}

	/**
	 * Creates a user and adds it to the user map.
	 * 
	 * @param userName
	 *            (the user identifier)
	 */
	public void createUser(String userName) {
		JUser user = new JUser();
		user.setUserId(userName);
		// Not synchronized on the map, unlike the other writers.
		loggedInUserMap.put(userName, user);
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		switch (feature) {
			// Feature 29 is always reported as supported; all others defer to the base session.
			case 29:
				return true;
			default:
				return super.isFeatureSupported(feature);
		}
	}

}

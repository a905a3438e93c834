/*
 * Runs one client session against a STAS server connection. initialise queues a background login
 * that builds a socket connection over the configured addresses, starts every registered updater
 * so its message listeners are attached, and then sends the login. LoginSucceeded and LoginFailed
 * replies set the user, its feature numbers and the session state. The DownloadComplete listener
 * then connects the price feed, links reference data, releases order handling and marks the
 * download complete. Session state values 2, 3 and 4 come from connection-state callbacks, login
 * replies and download completion, and are published through setSessionState together with the
 * price feed's link state. Outgoing messages and orders are written on background tasks, and close
 * stops updaters, logs off and clears shared singletons so the session can be used again.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Apim;
import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.LoginException;
import com.peltalor.api.MelManager;
import com.peltalor.api.Order;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceSubscriptionManager;
import com.peltalor.api.StartupParams;
import com.peltalor.api.StrategyCreator;
import com.peltalor.api.Tradable;
import com.peltalor.api.User;
import com.peltalor.api.common.AbstractSession;
import com.peltalor.api.common.BackgroundTask;
import com.peltalor.api.common.ConnectivityStatusMgr;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.api.common.NameTranslator;
import com.peltalor.api.common.StartOfDayPositionAdjustment;
import com.peltalor.api.common.apiDingo.APIDingoPlayItem;
import com.peltalor.api.common.apiDingo.APIDingoPlayer;
import com.peltalor.api.common.prices.AbstractPrice;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.AbstractStasConnection;
import com.peltalor.stas.AbstractStasSocketConnection;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.DownloadComplete;
import com.peltalor.stas.ForcedLogout;
import com.peltalor.stas.LoginFailed;
import com.peltalor.stas.LoginSucceeded;
import com.peltalor.stas.Logoff;
import com.peltalor.stas.ReportDownloadComplete;
import com.peltalor.stas.ReportRequest;
import com.peltalor.stas.StasClientSocketConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionStateListener;
import com.peltalor.stas.StasConstants;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasOrderTypeConfig;
import com.peltalor.stas.UserAttribute;
import com.peltalor.stas.UserAttributes;
import com.peltalor.stas.eos.receiver.EndOfEOSDataSyncReceiver;
import com.peltalor.stas.eos.receiver.EndOfEOSReceiver;
import com.peltalor.stas.eos.receiver.SODNLVAdjustmentReceiver;
import com.peltalor.stas.eos.receiver.StartOfEOSDataSyncReceiver;
import com.peltalor.stas.eos.receiver.StartOfEOSReceiver;
import com.peltalor.stas.sessionServer.StasDemoPriceFeed;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.EnvironmentType;
import com.peltalor.util.MessageHandler;
import com.peltalor.util.PeltalorApplicationID;
import com.peltalor.util.config.Config;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.logging.LoggingUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Concrete implementation of a java API Session.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSession extends AbstractSession implements StasConnectionStateListener {
    private static Logger logger = Logger.getLogger(JSession.class);
    public static final String ORDERID_PROPERTY_CHANGE = "orderIdPropertyChange";

    // Static, so it is loaded once per class and reloadBundle replaces it for every session at
    // once.
    private static ResourceBundle api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");

    public static void reloadBundle() {
        api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
    }

    private NameTranslator nameTranslator = new NameTranslator();

    // Listener for the DownloadComplete message, non-null while it is registered. The download
    // handler deregisters it and sets this to null, and a CLOSED connection state or a new login
    // creates it again so the next download is handled.
    protected DownloadCompleteEvent downloadCompleteListener = null;
    private ReportDownloadCompleteListener reportDownloadListener = null;

    protected AbstractStasConnection connection;
    protected StartupParams params;
    private JRefDataManager refDataManager;
    protected JOrderManager orderManager;
    private ConnectivityStatusMgr connectivityStatusMgr;
    protected PriceSubscriptionManager priceSubscriptionMgr;
    protected JStrategyCreator strategyCreator;
    // Becomes true after the first DownloadComplete from the current connection is handled and
    // stays true, which makes later downloads skip the price feed connect and the report request.
    protected boolean downLoadComplete = false;

    // Filled by the constructors; its updaters are attached to their message handlers only when
    // startUpdaters runs.
    private final List<JAPIUpdater> updaters = new ArrayList();

    protected boolean live;

    private AlgoBrokerInterventionManager brokerInterventionManager;

    // Created in setUpLog and written by logForDingo.
    MessageLogger dingoLogger;

    // Guards startUpdaters so a second login attempt does not attach each listener again;
    // stopUpdaters resets it.
    private boolean updatersStarted = false;

    // Set in initialise and used to log how long the download took when DownloadComplete arrives.
    long startTimeInMillis = 0;

    PriceFeed priceFeed;

    // Last state this class published: 2 while connecting or downloading, 3 once the download is
    // complete, and 4 after a closed connection or a rejected login.
    protected int stasLinkState;

    private APIDingoPlayer player;

    protected JUser user;
    // Counts tradables discarded before the download finished; the download handler reports the
    // total in one warning and resets it to zero.
    private int discardedTradablesDuringDownload;


    /**
     * Use this constructor unless you wish to manually invoke the initialize method.
     *
     * @param live Indicates whether live is on or off.
     */
    public JSession(boolean live) {
        this(live, false);
    }

    /**
     * Constructor intended for internal use.
     *
     * @param live            Indicates whether live is on or off.
     * @param persistRefData  Not used.
     */
    public JSession(boolean live, boolean persistRefData) {
        this.live = live;
        // strategyCreator.registerUpdaters runs after registerUpdaters, so the strategy creator's
        // updaters are added to the same list after the session's own.
        orderManager = new JOrderManager(this);
        strategyCreator = new JStrategyCreator(this);
        priceSubscriptionMgr = new JPriceSubscriptionManager(this);
        refDataManager = new JRefDataManager(this);
        registerUpdaters();
        strategyCreator.registerUpdaters(this);
    }

    /**
     * Default constructor to be used when initialize is called.
     */
    public JSession() {
        // Unlike the boolean constructor, this creates neither an order manager nor a strategy
        // creator, and live keeps its default false, which makes the download handler connect the
        // price feed to the TEST environment.
        priceSubscriptionMgr = new JPriceSubscriptionManager(this);
        refDataManager = new JRefDataManager(this);
        registerUpdaters();
    }

    // Only the JAPIUpdater objects go into the updater list; the five EOS receivers are
    // constructed with the session but not kept here. No updater listens until startUpdaters runs
    // during login.
    protected void registerUpdaters() {
        registerReferenceUpdaters();
        JCurrency.registerUpdaters(this);
        JOrderInfo.registerUpdaters(this);
        JFill.registerUpdaters(this);
        JTraderPosition.registerUpdaters(this);
        JUserMessage.registerUpdaters(this);
        GTStatusUpdater.registerUpdaters(this);
        RemotePrismStrategy.registerUpdaters(this);
        registerUpdater(new ReportUpdater(this));
        registerUpdater(new LoginFailedReceiver());
        registerUpdater(new LoginSuccededReceiver());
        registerUpdater(new ForcedLogoutReceiver());
        new StartOfEOSReceiver(this);
        new StartOfEOSDataSyncReceiver(this);
        new SODNLVAdjustmentReceiver(this);
        new EndOfEOSDataSyncReceiver(this);
        new EndOfEOSReceiver(this);
    }

    private void registerReferenceUpdaters() {
        JCommodity.registerUpdaters(this);
        JExchange.registerUpdaters(this);
        JOrderType.registerUpdaters(this);
        JTraderAccount.registerUpdaters(this);
        JTradable.registerUpdaters(this);
        JOption.registerUpdaters(this);
        registerUpdater(UserAttribute.getUpdater(this));
        registerUpdater(StasOrderTypeConfig.getUpdater(this));
    }

    public void registerUpdater(JAPIUpdater updater) {
        // Appends to the list returned by getUpdaters without a duplicate check.
        getUpdaters().add(updater);
    }

    /**
     * @param params Startup parameters.
     * @return confirmation
     */
    public boolean initialise(StartupParams params, HashMap initValues) {
        // The log is set up and the clock started before the login task is queued, so the logged
        // download time covers the whole login.
        setUpLog();
        startTimeInMillis = System.currentTimeMillis();

        this.params = params;
        BackgroundTask bg = new STASLoginInBackground();
        addBackgroundTask(bg);
        // Returns true at once. Connection and login happen on the background task, and their
        // outcome is reported through session state and events.
        return true;
    }

    public void setUpLog() {
        LoggingUtils lu = LoggingUtils.getInstance();
        File dir = new File(lu.getLogDir()); // Logs Dir
        // The previous japi log is backed up first because the FileOutputStream below overwrites
        // the file. If the file cannot be opened, the error is logged and dingoLogger keeps its
        // earlier value.
        lu.backUpPreviousLog("japi");

        try {
            dingoLogger = new MessageLogger(new FileOutputStream(new File(dir, "japi.log")), "japi");
        } catch (FileNotFoundException e) {
            logger.error("Unable to create japi message logger", e);
        }
    }

    /**
     * @return the orderManager
     */
    public JOrderManager getOrderManager() {
        return orderManager;
    }

    public BrokerInterventionManager getBrokerInterventionManager() {
        // Created lazily, and only once the user has feature 26, which enableFeatures adds when
        // the login reply enables broker intervention. Before login user is null, so this returns
        // null.
        if (brokerInterventionManager == null && isFeatureSupported(26))
            brokerInterventionManager = new AlgoBrokerInterventionManager(this);
        return brokerInterventionManager;
    }

    /**
     * @return the refDataManager
     */
    public JRefDataManager getRefDataManager() {
        return refDataManager;
    }

    /**
     * @param refDataManager the refDataManager to set
     */
    public void setRefDataManager(JRefDataManager refDataManager) {
        this.refDataManager = refDataManager;
    }

    /**
     * Method to stop refDataManager from being used and to disconnect all links.
     */
    public void close() {
        // Updaters detach from their message handlers before the Logoff is written and the
        // connection closed. The connection field is then set to null, so isConnected and the
        // connection checks in the listeners fail afterwards.
        stop();
        stopUpdaters();
        if (connection != null) {
            Logoff logoff = new Logoff(getUserID());
            connection.write(logoff);
            connection.close();
            connection = null;
        }

        if (priceFeed != null) {
            priceFeed.disconnect();
            priceFeed = null;
        }

        // Reference data and orders are reset only after both links are down.
        refDataManager.prepareShutdown();
        orderManager.reset();
        // Remove the fields containing user attributes from the session, in case the session is used again.
        UserAttributes.getInstance().clear();
        // Remove references to permissions data, in case the session is used again.
        Permissions.getInstance().clear();
    }

    public String getServerAddress() {
        // Needs initialise to have supplied params with at least one server; returns the first
        // entry as configured, without parsing it.
        return params.servers.get(0);
    }

    public String[] getServerAddresses() {
        if (params.servers == null) {
            return new String[0];
        }
        return params.servers.toArray(new String[params.servers.size()]);
    }

    public String[] getReportsServerAddresses() {
        return new String[0]; //Empty array, there is no support on STAS.
    }

    public String getReportsServerAddress() {
        return params.reportServers.get(0);
    }

    public int getLinkCount() {
        // One link is reported when a price feed is set, and getLinkName answers "PDD" for any
        // index.
        if (priceFeed == null) {
            return 0;
        } else {
            return 1;
        }
    }

    public String getLinkName(int index) {
        return "PDD";
    }

    /**
     * @param pricefeed The priceFeed to set.
     */
    public void setPriceFeed(PriceFeed pricefeed) {
        this.priceFeed = pricefeed;
        // A feed that also implements ConnectivityStatusMgr becomes the session's connectivity
        // manager. Each call adds a new PriceFeedListener, which copies changes in the price
        // feed's link state into the session state.
        if (pricefeed instanceof ConnectivityStatusMgr) {
            connectivityStatusMgr = (ConnectivityStatusMgr) pricefeed;
        }
        if (pricefeed != null) {
            pricefeed.addPropertyChangeListener(new PriceFeedListener());
        }
    }

    /**
     * @return Boolean to indicate whether a price feed is required.
     */
    public boolean needPriceFeed() {
        return true;
    }

    /**
     * @return the priceFeed
     */
    public PriceFeed getPriceFeed() {
        return priceFeed;
    }

    /**
     * @return String[] with the description of the Price Feed's used to return
     * prices.
     */
    public String[] getPriceFeeds() {
        // With no feed, a single placeholder entry is returned rather than an empty array.
        if (priceFeed == null) {
            return new String[]{"No Pricefeed"};
        }
        return priceFeed.getAddresses();
    }

    public String getUserName() {
        // Prefers the login name and falls back to the user id; returns null until a login has
        // created the user.
        String userName = null;
        if (user != null) {
            userName = user.getLoginName();
            if (userName == null) {
                userName = getUserID();
            }
        }
        return userName;
    }

    public static int getPriceAgeCount() {
        return AbstractPrice.getGlobalAgeCount();
    }

    /**
     * Sets the price age counter.
     * Set the price age upper limit if you want prices to age quicker.
     *
     * @param ageCounter The upper price age limit to set.
     */
    public static void setPriceAgeCount(int ageCounter) {
        // Static: the age limit changes for all prices in the process, not just for this session's
        // prices.
        AbstractPrice.setGlobalAgeCount(ageCounter);
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.Session#getUserID()
     */
    public String getUserID() {
        // The reverse order of getUserName: user id first, login name as the fallback. Returns
        // null before login, and the Logoff written by close then carries null.
        String userId = null;
        if (user != null) {
            userId = user.getUserId();
            if (userId == null) {
                userId = user.getLoginName();
            }
        }
        return userId;
    }

    /**
     * @return The password used to login to STAS with.
     */
    public String getPassword() {
        // Null before initialise has stored the startup params.
        if (params == null) {
            return null;
        }
        return params.password;
    }


    public MelManager getMelManager() {
        return null;
    }

    public void allowBulks(boolean b) {
    }

    public StrategyCreator getStrategyCreator() {
        return strategyCreator;
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.Session#isFeatureSupported(int)
     */
    public boolean isFeatureSupported(int feature) {
        // Before login user is null, so every feature reads as unsupported.
        return user != null ? user.isFeatureSupported(feature) : false;
    }

    public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {

        //Initialised to null so only set if different.
        String message = null;
        String progress = null;

        // There is no default branch: any other state leaves stasLinkState unchanged but still
        // republishes it with the current price feed link states.
        switch (newState) {
            case CLOSED:
                // A closed connection registers the download listener again if the last download
                // removed it, so the DownloadComplete after a reconnection runs the linking steps
                // again.
                if (downloadCompleteListener == null) {
                    downloadCompleteListener = new DownloadCompleteEvent();
                    DownloadComplete.MESSAGE_HANDLER.addListener(downloadCompleteListener);
                }
                stasLinkState = 4;
                // The loss message is given only for a drop from CONNECTED, not for a connect
                // attempt that failed.
                if (oldState == ConnectionState.CONNECTED) {
                    message = "Host connection has been lost";
                }
                break;
            case CONNECTED:
                // A reconnection after a finished download goes straight to state 3; otherwise the
                // state stays 2 until DownloadComplete.
                stasLinkState = isDownloadComplete() ? 3 : 2;
                progress = "Connected ...";
                break;
            case CONNECTING:
                stasLinkState = 2;
                break;
        }

        setSessionState(stasLinkState, createLinkStateArray(), message, 0);
        if (progress != null) {
            fireProgressEvent(progress);
        }
    }

    /**
     * @return int[] of link states
     */
    protected int[] createLinkStateArray() {
        // Holds one element, the price feed's link state, or is empty when no feed is set.
        if (priceFeed != null) {
            return new int[]{priceFeed.getLinkState()};
        }
        return new int[0];
    }

    public void messagesReceived(int messageCount) {
        // Fires a progress event on every thousandth message while downloading in state 2. For
        // example, counts 1000, 2000 and 3000 fire but 1500 does not, and the count is appended in
        // parentheses.
        if (stasLinkState == 2 && (messageCount % 1000) == 0) {
            String s = api_bundle.getString("ProgressDownloading");
            fireProgressEvent(s + " (" + messageCount + ")");
            if (logger.isEnabledFor(Level.DEBUG)) {
                logger.log(Level.DEBUG, "Message count = " + messageCount);
            }
        }
    }

    /**
     * Sends a message to STAS on a background task.
     *
     * @param m StasObject to send.
     */
    public void sendMessage(final StasObject m) {
        // The write runs on a background task and uses the connection field as it is when the task
        // runs, not when sendMessage is called.
        BackgroundTask bgt = new BackgroundTask() {
            public void runInBackground() {
                connection.write(m);
            }
        };
        addBackgroundTask(bgt);
    }

    public void requestReports(){
        BackgroundTask bgt = new BackgroundTask() {
            public void runInBackground() {
                // The report listener is created only once. Its constructor registers it with the
                // ReportDownloadComplete handler, and it removes itself when a matching message
                // arrives.
                if(reportDownloadListener == null){
                      reportDownloadListener = new JSession.ReportDownloadCompleteListener();
                }
                StasObject m = new ReportRequest();
                connection.write(m);
            }
        };
        addBackgroundTask(bgt);
    }

    /**
     * Sends an order on a background task, rejecting it if the host is not logged in.
     *
     * @param m     StasObject to send.
     * @param order JOrder
     */
    public void sendOrder(final ApiNewOrder m, final JOrder order) {
        // The risk session id is stamped on the caller's thread, while the logged-in check happens
        // on the background task. An order queued before a disconnect is therefore rejected with
        // the host-not-connected text instead of being written.
        m.setRiskSessionId(getRiskSessionId());
        BackgroundTask bgt = new BackgroundTask() {
            public void runInBackground() {
                if (!isLoggedIn()) {
                    order.reject(api_bundle.getString("HOST_NOT_CONNECTED"));
                } else {
                    connection.write(m);
                }
            }
        };
        addBackgroundTask(bgt);
    }

    public boolean isDownloadComplete() {
        return downLoadComplete;
    }

    public StasConnection getConnection() {
        return connection;
    }

    /**
     * @param connection The connection to set.
     */
    public void setConnection(AbstractStasConnection connection) {
        this.connection = connection;
    }

     public APIDingoPlayer getDingoPlayer() {
        if (player == null) {
            // Created on first use and reused afterwards.
            player = new APIDingoPlayer(this);
        }
        return player;
    }

     protected synchronized void startUpdaters() {
         // Synchronized with stopUpdaters; the flag makes repeated logins start each updater only
         // once.
         if(updatersStarted) {
             return;
         }
        updatersStarted = true;
        for (JAPIUpdater updater : getUpdaters()) {
            updater.start();
        }
    }

     private synchronized void stopUpdaters() {

        // Stops every updater whether or not it was started, then clears the flag so the next
        // login starts them again.
        for (JAPIUpdater updater : getUpdaters()) {
            updater.stop();
        }
         updatersStarted = false;
     }

    /**
     * @return ConnectivityStatusMgr
     */
    public ConnectivityStatusMgr getConnectivityStatusMgr() {
        return connectivityStatusMgr;
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.common.AbstractSession#loadState(java.util.prefs.Preferences)
     */
    public void loadState(Preferences node) throws BackingStoreException {
        super.loadState(node);
        // loaded is set after the superclass has read the node, and STATE_LOADED is fired last so
        // its listeners already see isLoaded return true.
        loaded = true;
        firePropertyChanged("STATE_LOADED");
    }

    public boolean isLoaded() {
        return loaded;
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.common.AbstractSession#getSessionDescription()
     */
    public String getSessionDescription() {
        // Combines a fixed prefix with the version read from the jar's Maven properties, or with
        // N/A.
        return "J:" + getVersion();
    }

    public void disableFeature(int feature) {
        // Affects only the session's current user, and does nothing before login.
        if(user != null) {
           user.disableFeature(feature);
        }
    }

    public int getCurrentServerAddressIndex(){
        // Returns -1 when there is no connection or when it is not a client socket connection.
        if (connection !=null && connection instanceof StasClientSocketConnection) {
            return((StasClientSocketConnection)connection).getCurrentAddressIndex();
        } else {
            return -1;
        }
    }

    public boolean isReportsRequested(){
        // False before initialise.
        return (params !=null && params.reportsRequested);
    }

    public boolean isConnected() {
        return (connection !=null && connection.getConnectionState() ==ConnectionState.CONNECTED);
    }

    public boolean isLoggedIn() {
        // Logged in requires both a CONNECTED connection and session state 3. This class publishes
        // 3 after DownloadComplete and on a reconnection after a finished download.
        return isConnected() && getSessionState() == 3;
    }

    public boolean isPriceFeedConnected(){
        // Link state 3 counts as connected, the same value PriceFeedListener compares against.
        return priceFeed!= null && priceFeed.getLinkState()==3;
    }

    public void logForDingo(APIDingoPlayItem item){
        try {
          // dingoLogger comes from setUpLog. An IOException while writing is logged along with the
          // item rather than thrown.
          dingoLogger.log(item.getOriginalMessage(), item.getHeader());
        } catch (IOException e) {
            logger.error("Could not log japi log " + item.toString());
        }
    }

    private static String getVersion() {
        try {
            // A missing resource gives N/A without an error log, and any exception while reading
            // also ends in N/A.
            InputStream s = JSession.class.getClassLoader().getResourceAsStream("META-INF/maven/com.peltalor.GUI/japi/pom.properties");
            if (s == null) {
                return "N/A";
            }
            Properties p = new Properties();
            p.load(s);
            String fullVersion = p.getProperty("version", "N/A");
            // Everything from the first hyphen on is dropped, so a value x-y is reported as x; a
            // value without a hyphen is returned whole.
            if (!fullVersion.contains("-")){
                return fullVersion;
            } else {
                return fullVersion.split("-")[0];
            }
        } catch (Exception e) {
            logger.error("Could not find japi version", e);
        }
        return "N/A";
    }


    /**
     * Overridden to notify which exchanges were affected by the purge once it has completed.
     */
    @Override
    public void removeExpiredObjects() {
        logger.warn("Purging " + getExpiredObjects().size() + " objects from the session");
        // The exchanges are collected from getExpiredObjects before super.removeExpiredObjects
        // runs.
        final Set<Exchange> exchangesInvolved = new HashSet<>();
        for (ExpiryDelegate p : getExpiredObjects()) {
          // Orders reach their exchange through their tradable. A fill without a tradable
          // contributes nothing, and other kinds of expiry delegate are ignored.
          Exchange exchange = null;
            if (p instanceof Tradable){
                exchange = ((Tradable) p).getExchange();
            } else if (p instanceof Order) {
                exchange = ((Order) p).getTradable().getExchange();
            } else if (p instanceof Fill) {
                Tradable tradable = ((Fill) p).getTradable();
                if (tradable!=null) {
                    exchange = tradable.getExchange();
                }
            }
            if (exchange != null && !exchangesInvolved.contains(exchange)) {
                exchangesInvolved.add(exchange);
            }
        }

        super.removeExpiredObjects();
        // The notification is posted to the Swing event thread after the purge has run. The set is
        // final so the Runnable can capture it.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                notifyPurgeCompleted(exchangesInvolved);
            }
        });
    }




    // Empty here; a subclass that overrides these notify methods receives the calls made from
    // login, download and update handling.
    protected void updateExpiryStatusOwner(ExpiryStatusOwner expiryStatusOwner) {
    }

    /**
     * Notifies that a purge has completed and informs that its effected a given exchanges.
     * @param exchangesInvolved whose prices and subscriptions are effected by the purge.
     */
    protected void notifyPurgeCompleted(Set<Exchange> exchangesInvolved) {

    }

    protected void notifyOrderInfoUpdate(OrderInfo info) {
    }


    protected void notifyPositionUpdate(PositionAdjustment adjustment) {
    }

    protected void notifySODPositionDelete(StartOfDayPositionAdjustment sodAdjustment) {
    }

    protected void notifyExchangeRateUpdate(String currency) {

    }

    protected void notifyLoginFailed(LoginFailed failed) {
    }

    protected void notifyLoginSuccess(LoginSucceeded success) {
    }

    protected void notifyDownloadComplete(DownloadComplete downloadComplete) {
    }

    public void notifyStasObjectAdded(StasObject stasObject) {
        // Add, delete and update all fire the same property name with the object as the new value,
        // so the event name alone does not tell the three apart.
        firePropertyChanged("stasObjectProperty", stasObject);
    }

    public void notifyStasObjectDeleted(StasObject stasObject) {
        firePropertyChanged("stasObjectProperty", stasObject);
    }

    public void notifyStasObjectUpdated(StasObject stasObject) {
        firePropertyChanged("stasObjectProperty", stasObject);
    }

    public void notifyTradableDiscarded() {
        // After the download, each discard warns at once with a count of 1. During the download
        // discards are counted instead: three discards give one multiple-tradables warning with 3
        // once DownloadComplete is handled.
        if (isDownloadComplete()) {
            sendTradableDiscardedNotification(1);
        } else {
            discardedTradablesDuringDownload++;
        }
    }

    public void notifyStartOfEOS(String exchange, String sessionId) {

    }

    public void notifyStartOfEOSDataSync(String exchange, String sessionId) {

    }

    public void notifyEndOfEOSDataSync(String exchange, String sessionId) {

    }

    public void notifyEndOfEOS(String exchange, String sessionId) {

    }

    private void sendTradableDiscardedNotification(int discardedTradablesCount) {
        final String warningText;
        // A count of 1 uses the single-tradable text, and a count above 1 uses the MessageFormat
        // text with the count filled in. Zero or a negative count returns without a warning, and
        // the warning is shown on the Swing event thread.
        if (discardedTradablesCount == 1) {
            warningText = api_bundle.getString("SingleTradableDiscarded");
        } else if (discardedTradablesCount > 1) {
            final String message = api_bundle.getString("MultipleTradablesDiscarded");
            warningText = MessageFormat.format(message, discardedTradablesCount);
        } else {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MessageHandler.warn(warningText, "JAPI");
            }
        });
    }

    private class STASLoginInBackground implements BackgroundTask {
        public void runInBackground() {
            // Each configured server is parsed. Entries that fail on host or port are logged and
            // skipped, and a null parse result is skipped too, so the connection can get fewer
            // addresses than were configured.
            List<String> stasAddresses = params.servers;
            ArrayList<AddressAndPort> connectionAddresses = new ArrayList<AddressAndPort>();
            for (String stasAddress : stasAddresses) {
                try {
                    AddressAndPort c = AddressAndPort.parse(stasAddress);
                    if (c != null){
                      connectionAddresses.add(c);
                    }
                } catch (UnknownHostException e) {
                    logger.error("Unknown STAS IP Address " + stasAddress, e);
                } catch (NumberFormatException e) {
                    logger.error("Unknown STAS Port " + stasAddress, e);
                }
            }

            // SSL is chosen only by whether login certificates were supplied.
            boolean ssl = (params.loginCerts != null);
            MessageLogger messageLogger = null;

            if (params.stasLog != null) {
                messageLogger = new MessageLogger(params.stasLog, "stas");
            }


            // The handshake interval and timeout are multiplied by 1000, so a configured 30 is
            // passed as 30000.
            connection = new StasClientSocketConnection(messageLogger, JSession.this, connectionAddresses,
                    ssl, live, params.handshakeInterval * 1000, params.handshakeTimeout * 1000, 2000);
            // A demo price feed is given the new connection.
            if (priceFeed instanceof StasDemoPriceFeed) {
                ((StasDemoPriceFeed) priceFeed).setConnection(connection);
            }

            // Registered before the connection starts, so the listener is in place before any
            // DownloadComplete can be received.
            if (downloadCompleteListener == null) {
                downloadCompleteListener = new DownloadCompleteEvent();
                DownloadComplete.MESSAGE_HANDLER.addListener(downloadCompleteListener);
            }

            setSessionState(2, null, "Connecting...", 0);
            fireProgressEvent("Connecting ...");

            // Updaters start before connection.start, so the login replies find their listeners
            // attached.
            startUpdaters();
            connection.start();

            try {
                // A LoginException is reported through fireLoginFailedEvent, while an IOException
                // is logged and the connection closed.
                if (connection instanceof AbstractStasSocketConnection){
                    ((StasClientSocketConnection)connection).sendLogin(params.userName, params.password,
                            params.newPassword, params.applicationID, params.applicationVersion,
                            getSessionDescription(), params.licence, false, params.isGateway, params.oneTimePassword,
                            params.continiousTrading, params.optionRange);
                }
            }catch (IOException e){
                logger.error("Failed to send login", e);
                connection.close();
            } catch (LoginException e) {
                fireLoginFailedEvent(e.getMessage());
            }
        }
    }

    public boolean isGateWay() {
        return (params !=null) ? params.isGateway : false;
    }

    private static class ReportUpdater implements StasObjectListener<StasOrderInfo>, JAPIUpdater {
        private JSession session;

        public ReportUpdater(JSession session) {
            this.session = session;
        }

        public void newObject(StasOrderInfo stasOrder, StasConnection connection) {
            // Messages from any other connection, such as one replaced on reconnect, are ignored,
            // and only order infos flagged as reports go to the reference data manager.
            if (connection!= getConnection()){
                return;
            }

            if(stasOrder.isReport())  {
                session.getRefDataManager().addReport(stasOrder);
            }

        }

        public void start() {
            // start and stop attach and detach this listener on the shared StasOrderInfo handler.
            StasOrderInfo.MESSAGE_HANDLER.addListener(this);
        }

        public void stop() {
            StasOrderInfo.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return session.getConnection();
        }
    }

    private class LoginFailedReceiver  implements StasObjectListener<LoginFailed>, JAPIUpdater {

        LoginFailedReceiver() {

        }

        public void newObject(LoginFailed object, StasConnection connection) {
            handleLoginFailedMessage(connection, object);            
        }

        public void start() {
            LoginFailed.MESSAGE_HANDLER.addListener(this);
        }

        public void stop() {
            LoginFailed.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            // Returns the session's current connection field.
            return connection;
        }
    }

    protected void handleLoginFailedMessage(StasConnection connection, LoginFailed object) {
        // Replies that come from a connection other than the current one are ignored.
        if (connection != getConnection()){
            return;
        }
        String txt = object.getReason();
        stasLinkState = 4;
        setSessionState(stasLinkState, null, txt, 1);
        // A failure after a completed download is also raised as a forced logout; before the first
        // download it is reported only through the session state with the reason text.
        if (isDownloadComplete()) {
            fireForcedLogout(txt);
        }
        // The connection is closed before subclasses are notified through notifyLoginFailed.
        connection.close();
        notifyLoginFailed(object);
    }

    private class LoginSuccededReceiver  implements StasObjectListener<LoginSucceeded>, JAPIUpdater {

        LoginSuccededReceiver() {

        }

        public void newObject(LoginSucceeded object, StasConnection connection) {
            handleLoginSuccess(connection, object);
        }

        public void start() {
            LoginSucceeded.MESSAGE_HANDLER.addListener(this);
        }
  
        public void stop() {
            LoginSucceeded.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return connection;
        }
    }

    public void sendLogOffRequest(String userName) {
        JUser user = (JUser) getUser(userName);
        if (user != null) {
           user.setLoggedIn(false);
        }
    }

    protected void handleLoginSuccess(StasConnection connection, LoginSucceeded object) {
        // Runs even when the login was rejected and null was returned, and the catch takes any
        // Throwable.
        handleLoginSucceededMessage(connection, object);
        try { //Can't let an exception in performProfileMigration cause us to disconnect.
            Config.setUserName(params.userName);
            Config.performProfileMigration();
        } catch (Throwable t) {
            logger.error("exception when performProfileMigration or set username:", t);
        }
    }

    protected JUser handleLoginSucceededMessage(StasConnection connection, LoginSucceeded object) {
        // A reply for a connection other than the current one returns null without changing any
        // state.
        if(connection != this.connection) {
            return null;
        }
        StasConstants.UserGui userGui = object.getUserGui();
        setRiskSessionId(object.getRiskSessionId(getRiskSessionId())); //The old id will be sticky at present.
        boolean guiJTrader = object.isJTrader();
        // When the server reports NOGUI, the JTrader choice comes from the local application type
        // instead of the reply.
        boolean noGUI = (userGui == StasConstants.UserGui.NOGUI);
        boolean isPTA = params.type == PeltalorApplicationID.PTA;
        if (noGUI){
            guiJTrader = params.type == PeltalorApplicationID.JTRADER;
        }

        //Allow user to get past errors and pick up the preference.
        Config.setGuiTypeProperty(guiJTrader);
        Config.setUserGui(userGui.getGuiId());

        // There are three rejections, each closing the connection with state 4 and returning null:
        // a PTA client whose user has no GUI, a PROMARK client whose user has a JTrader GUI, or a
        // PROMARK or IQTRADER client whose product is not enabled in the reply. The last two use
        // the same error text.
        if(isPTA && noGUI){
            populateErrorMessage("ErrorPTANotEnabled", connection);
            return null;
        } else  if(!noGUI &&
                (guiJTrader && params.type == PeltalorApplicationID.PROMARK)){
                populateErrorMessage("ErrorPromarkNotEnabled", connection);
                return null;
            } else if (( (!object.isProMarkEnabled()) && params.type == PeltalorApplicationID.PROMARK) ||
                 ( (!object.isIqTraderEnabled()) && params.type == PeltalorApplicationID.IQTRADER)) {
                    populateErrorMessage("ErrorPromarkNotEnabled", connection);
            return null;
        }

        JUser loggedInUser = new JUser();
        // user is assigned only when it is null. After a re-login the session therefore keeps its
        // earlier user object, while the details set below go to the new object, which is
        // returned.
        if (user==null) user = loggedInUser; //If we get relogged in,  dont't replace the user.
        String txt = object.getText();
        if (txt!=null && !txt.isEmpty()){
            fireSessionWarning(txt);
        }

        loggedInUser.setLoginName(object.getLoginName());
        loggedInUser.setUserId(object.getUserID());
        loggedInUser.setUserRole(object.getUserRole());
        loggedInUser.setLoggedIn(true);
        setBaseCurrency(object.getCurrency());
        stasLinkState = 2;
        setCoreSystemType(object.getCoreSystemType());
        // Feature 27 is granted when Excel integration is enabled, or when there is no GUI and
        // ProMark is enabled, because && binds tighter than ||.
        if (object.isExcelIntegrationEnabled() || noGUI && object.isProMarkEnabled()) {
            loggedInUser.add(27);
        }
        enableFeatures(object, loggedInUser);
        // Reference data is told of the login before the default account is set.
        refDataManager.doWhenLoggedIn();
        String defaultAccount = object.getDefaultAccount();
        if (defaultAccount != null) {
            refDataManager.setDefaultAccount(defaultAccount);
        }
        //We cast away to the StasSocketConnection as at present they are the only useful non local STAS connections.
        if (object.isFullOrderDataDownloadForced() && connection instanceof AbstractStasSocketConnection) {
            ((AbstractStasSocketConnection) connection).resetOrderSequence();
        }
        // On socket connections, each forced-full-download flag resets its own sequence: orders
        // first, then reference data.
        if (object.isFullReferenceDataDownloadForced() && connection instanceof AbstractStasSocketConnection) {
            ((AbstractStasSocketConnection) connection).resetReferenceSequence();
        }
        logger.info("Login succeeded");
        fireProgressEvent("Login Succeeded ...");
        notifyLoginSuccess(object);
        return loggedInUser;
    }

    private void enableFeatures(LoginSucceeded object, JUser loggedInUser) {
        // A base set of feature numbers is always added; further numbers follow from the reply's
        // flags.
        loggedInUser.add(0);
        loggedInUser.add(13);
        loggedInUser.add(12);
        loggedInUser.add(11);
        loggedInUser.add(10);
        loggedInUser.add(6);
        loggedInUser.add(5);
        loggedInUser.add(28);
        loggedInUser.add(46);
        if (object.isPrismEnabled()) {
            loggedInUser.add(4);
            loggedInUser.add(22);
        }
        if(object.isBuyingPowerEnabled()) {
            loggedInUser.add(1);
        }

        if(object.isBrokerDeskEnabled()) {
            loggedInUser.add(21);
        }
        if (object.isChartingEnabled()) {
            loggedInUser.add(23);
        }
        if (object.isStrategyCreationEnabled()){
            loggedInUser.add(9);
        }

        if (object.isRemoteInactiveEnabled()){
            loggedInUser.add(16);
        }

        if(object.isPostTradeAmendEnabled()){
            loggedInUser.add(25);
        }

        if (object.isDomEnabled()) {
            loggedInUser.add(29);
        }
        if (object.isOptionsEnabled()){
            loggedInUser.add(30);
        }
        if (object.isFloorEnabled()){
            loggedInUser.add(31);
        }
        if (object.isOrmEnabled()){
            loggedInUser.add(32);
        }
        if (object.isBoiEnabled()){
            loggedInUser.add(33);
        }
        if (object.isReflectorEnabled()){
            loggedInUser.add(34);
        }
        if (object.isProMarkEnabled()){
            loggedInUser.add(36);
        }
        if (object.isMatrixEnabled()){
            loggedInUser.add(37);
        }
        if (object.isReportsEnabled()){
            loggedInUser.add(38);
        }

        if(object.isMarketDataEnabled()){
            loggedInUser.add(47);
        }
        if (object.isBrokerInterventionEnabled()){
            // disableFeature acts on the session's user field, which on a first login is this same
            // loggedInUser. It removes 0, 9, 27, 22, 28, 4, 13, 12, 11, 10 and 46, leaving 26
            // together with 5 and 6 from the base set and any other flag-driven numbers.
            loggedInUser.add(26);
            //Disable the trading features when broker intervention is enabled
            disableFeature(0);
            disableFeature(9);
            disableFeature(27);
            disableFeature(22);
            disableFeature(28);
            disableFeature(4);
            disableFeature(13);
            disableFeature(12);
            disableFeature(11);
            disableFeature(10);
            disableFeature(46);
        }


    }
    private void populateErrorMessage(String errorString, StasConnection connection) {
        // Used by all three rejection paths: the session state becomes 4 with the bundle text,
        // then the connection is closed.
        String txt = api_bundle.getString(errorString);
        stasLinkState = 4;
        setSessionState(stasLinkState, null, txt, 1);
        connection.close();
    }

    private class ForcedLogoutReceiver  implements StasObjectListener<ForcedLogout>, JAPIUpdater{

        ForcedLogoutReceiver() {
        }

        public void newObject(ForcedLogout object, StasConnection connection) {
            // Only a forced logout from the current connection is passed on, and the connection is
            // not closed here.
            if(connection != JSession.this.connection){
                return;
            }
            String txt = object.getReason();
            fireForcedLogout(txt);
        }

        public void start() {
            ForcedLogout.MESSAGE_HANDLER.addListener(this);
        }

        public void stop() {
            ForcedLogout.MESSAGE_HANDLER.removeListener(this);
        }

        public StasConnection getConnection() {
            return JSession.this.connection;
        }
    }

    protected class DownloadCompleteEvent implements StasObjectListener<DownloadComplete> {
        DownloadCompleteEvent() {
        }

        public void newObject(DownloadComplete object, StasConnection connection) {
            if (logger.isDebugEnabled()){
                logger.debug("Download completed message received.");
            }

            // The debug line is logged before the stale-connection check, so ignored messages
            // still appear in the log.
            if(connection != JSession.this.connection){
                return;
            }

            try {
                // The price feed is connected only on the first download, to LIVE or TEST
                // according to the live flag. Failures are logged, and the linking steps below
                // still run.
                if (priceFeed !=null && !downLoadComplete) {
                    priceFeed.setPriceSubscriptionManager(priceSubscriptionMgr);
                    priceFeed.connect(live ? EnvironmentType.LIVE : EnvironmentType.TEST);
                }
            } catch (IllegalStateException e) {
                logger.error("Cannot connect to price feed", e);
            } catch (IOException e) {
                logger.error("Cannot connect to price feed", e);
            }
            // The steps run in this sequence: reference data is linked, order IDs are requested,
            // orphan and queued orders are handled, subclasses are notified, and only then is
            // state 3 published.
            fireProgressEvent(api_bundle.getString("ProgressLinking"));
            refDataManager.link();
            orderManager.requestOrderIds(true);
            orderManager.processOrphanOrders();
            orderManager.rejectQueuedOrders();
            notifyDownloadComplete(object);
            stasLinkState = 3;
            setSessionState(stasLinkState, null, null, 0);

            logger.info("JAPI Time downloading: " + (System.currentTimeMillis() - startTimeInMillis));
            // The listener removes itself and clears the field, so a later CLOSED state or login
            // can register a fresh one for the next download.
            DownloadComplete.MESSAGE_HANDLER.removeListener(this);
            downloadCompleteListener = null;
            // Reports are requested only on the first download and only if the startup params
            // asked for them; downLoadComplete is set right after this check.
            if(!downLoadComplete && params.reportsRequested){
                requestReports();
            }
            downLoadComplete = true;
            // Automatic reconnecting is switched on only after a download has completed.
            JSession.this.connection.setAutomaticReconnectingEnabled(true);
            if (discardedTradablesDuringDownload > 0) {
                sendTradableDiscardedNotification(discardedTradablesDuringDownload);
                discardedTradablesDuringDownload = 0;
            }

            // Each position of each trader account is added as a price listener on its tradable
            // after the price feed connect and the reference data link above.
            ListModel accounts = refDataManager.getTraderAccounts();
            for (int i = 0; i < accounts.getSize(); i++) {
                JTraderAccount acc = (JTraderAccount) accounts.getElementAt(i);
                Map<String, JTraderPosition> map = acc.getPositionMap();
                Collection<JTraderPosition> vals = map.values();
                for(JTraderPosition p : vals){
                   p.getTradable().addPriceListener(p);
                }
            }
            GTStatusUpdater.handleExchangeRelation(JSession.this);
        }

        public StasConnection getConnection() {
           return connection;
        }
    }

    private class PriceFeedListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            String msg = null;
            Object nv = evt.getNewValue();
            Object ov = evt.getOldValue();
            // Only a change from 3 to 4 carries the lost-price-connection message; any change
            // republishes the STAS state with the new link array.
            if (ov != null && ov instanceof Integer && ((Integer) ov).intValue() == 3
                    && nv != null && nv instanceof Integer && ((Integer) nv).intValue() == 4) {
                msg = "Price connection has been lost";
            }
            setSessionState(stasLinkState, createLinkStateArray(), msg, 0);
        }
    }

    private class ReportDownloadCompleteListener implements StasObjectListener<ReportDownloadComplete> {
        ReportDownloadCompleteListener(){
          ReportDownloadComplete.MESSAGE_HANDLER.addListener(this);
        }

        public void newObject(ReportDownloadComplete object, StasConnection connection) {
            // Every message is passed on to notifyReportDownloadComplete, but the listener
            // deregisters only when the message came from the current connection.
            notifyReportDownloadComplete(object);
            if(connection != JSession.this.getConnection()){
                return;
            }
            ReportDownloadComplete.MESSAGE_HANDLER.removeListener(this);
        }
    }

    public Apim getAPIM() {
        if (params != null) {
            return params.apim;
        }
        return null;
    }

    public String getSenderLocationID() {
        if (params != null) {
            return params.senderLocationID;
        }
        return null;
    }

    public String getUserRole() {
        return user != null ? user.getUserRole() : null;
    }

    public User getUser() {
      return user;
    }

    public boolean isUserLoggedIn() {
      return user != null && user.isLoggedIn();
    }


    /**
     * Queues an event for the given exchange that is delivered to the listener once the end of
     * session for that exchange has been processed.
     *
     * @param exchange The exchange of which the session is started or stopped
     * @param listener The listener to be invoked after the session is ended
     * @param object   The object that will be forwarded to the listener.
     */
    public void addEndOfSessionEvent(String exchange, StasObjectListener listener, StasObject object) {
        // putIfAbsent on the concurrent map keeps a single list per exchange even with concurrent
        // callers. The list itself is a plain LinkedList, so additions lock on it.
        endOfSessionEventMap.putIfAbsent(exchange, new LinkedList<EOSSessionEvent>());
        List<EOSSessionEvent> listEOSEvents = endOfSessionEventMap.get(exchange);
        synchronized (listEOSEvents) {
            listEOSEvents.add(new EOSSessionEvent(listener, object));
        }
    }

    @Override
    public void processEndOfEOS(final String exchange) {
        // The superclass handling runs first, then the queued events are delivered on a new
        // single-thread executor so the calling listener thread is not blocked.
        super.processEndOfEOS(exchange);
        //This thread(a StasMessageListener) should never block
        ExecutorService processEOSExecutor = Executors.newSingleThreadExecutor();
        processEOSExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The exchange's list is removed before delivery, so each queued event is
                // delivered once and later events start a new list. Each listener receives the
                // current connection.
                List<EOSSessionEvent> sessionEventList = endOfSessionEventMap.remove(exchange);
                for (EOSSessionEvent sessionEvent : sessionEventList) {
                    sessionEvent.listener.newObject(sessionEvent.object, getConnection());
                }
            }
        });
        // shutdown lets the submitted task finish and then ends the thread; a new executor is made
        // on each call.
        processEOSExecutor.shutdown();
    }

    // Maps each exchange name to the events queued by addEndOfSessionEvent until processEndOfEOS
    // delivers and removes them.
    private ConcurrentHashMap<String, List<EOSSessionEvent>> endOfSessionEventMap = new ConcurrentHashMap<String, List<EOSSessionEvent>>();

    // Pairs a listener with the object it is handed when the exchange's session ends.
    private class EOSSessionEvent {
        private StasObjectListener listener;
        private StasObject object;

        EOSSessionEvent(StasObjectListener listener, StasObject object) {
            this.listener = listener;
            this.object = object;
        }
    }

    public List<JAPIUpdater> getUpdaters() {
        // Returns the list itself rather than a copy, so updaters added to it are included in
        // later startUpdaters runs.
        return updaters;
    }

    public NameTranslator getNameTranslator() {
        return nameTranslator;
    }
}

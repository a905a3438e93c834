package com.peltalor.api.common;

import com.peltalor.api.BlockTradeVolume;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.ObjectEvent;
import com.peltalor.api.RFQ;
import com.peltalor.api.Session;
import com.peltalor.api.SessionEvent;
import com.peltalor.api.SessionListener;
import com.peltalor.api.User;
import com.peltalor.api.japi.JUser;
import com.peltalor.stas.ReportDownloadComplete;
import com.peltalor.util.DaemonThreadFactory;
import com.peltalor.util.Message;
import com.peltalor.util.MessageHandler;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;

import org.apache.log4j.Logger;

/**
 * Base of the sessions: what a session keeps whatever its connection.
 * <ul>
 * <li>The session state (1 opened, 2 connecting, 3 connected, 4 closed) and the states of its
 * price links; every change is passed to the {@link SessionListener}s as a {@link SessionEvent},
 * as are progress messages, warnings and login failures. Listeners are called on the thread that
 * reports the change, and may remove themselves while being called.</li>
 * <li>Background tasks, run one at a time in the order they were added on a daemon thread of
 * the session, until {@link #stop()}.</li>
 * <li>Property change support for objects that follow the session (for example
 * "stasObjectProperty" for reference data updates).</li>
 * <li>The registry of expired objects, purged by {@link #removeExpiredObjects()} and at the end
 * of an exchange's end-of-session processing.</li>
 * <li>The fills monitor and the notification of user messages, RFQs, block trades and strategy
 * creation answers (as property changes named by the PROPERTY constants of this class).</li>
 * <li>The end-of-session step of each exchange, the risk session id and the login details
 * (core system type, base currency).</li>
 * </ul>
 */
public abstract class AbstractSession implements Session {

    private static final Logger logger = Logger.getLogger(AbstractSession.class);

    /** Property fired with each user message passed to {@link #notifyMessageMonitors(Message)}. */
    public static final String MESSAGE_PROPERTY = "userMessage";
    /** Property fired with each RFQ passed to {@link #notifyRfqMonitors(RFQ)}. */
    public static final String RFQ_PROPERTY = "rfq";
    /** Property fired with each block trade passed to {@link #notifyBlockTradeMonitors(BlockTradeVolume)}. */
    public static final String BLOCK_TRADE_PROPERTY = "blockTrade";
    /** Property fired with each answer passed to {@link #notifyStrategyCreation(StrategyStasMessage)}. */
    public static final String STRATEGY_CREATION_PROPERTY = "strategyCreation";
    /** Property fired when the reports have been downloaded. */
    public static final String REPORT_DOWNLOAD_COMPLETE_PROPERTY = "reportDownloadComplete";
    /** Property fired with each event posted by {@link #postObjectEvent(ObjectEvent)}. */
    public static final String OBJECT_EVENT_PROPERTY = "objectEvent";

    /** The core system type of a global trading core, as given at login. */
    private static final String GLOBAL_TRADING_CORE_SYSTEM = "Y";

    /** Set once the session's saved state has been loaded. */
    protected boolean loaded;

    /**
     * Starts as 1 (opened); volatile, so other threads read the latest state without a lock.
     */
    private volatile int sessionState = 1;
    /**
     * This class only replaces the array and never writes into it; empty until the first link
     * states arrive.
     */
    private volatile int[] linkStates = new int[0];
    /**
     * Copy-on-write, so listeners may remove themselves while being called and firing needs no
     * lock.
     */
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

    /**
     * Events fired through this support have the session as their source.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Created on first use and dropped by stop(), so a task added after stop() starts a new
     * thread.
     */
    private ExecutorService backgroundExecutor;

    /** The expired objects not purged yet, with the zombie each was given. */
    private final Map<ExpiryDelegate, ExpiryDelegate.Zombie> expiredObjects =
            new LinkedHashMap<ExpiryDelegate, ExpiryDelegate.Zombie>();

    private final Monitor fillsMonitor = new Monitor();

    /** The end-of-session step reached by each exchange whose end of session is running. */
    private final Map<String, EndOfSession> endOfSession = new ConcurrentHashMap<String, EndOfSession>();

    private volatile String riskSessionId;
    private volatile String coreSystemType;
    private volatile String baseCurrency;

    // ---------------------------------------------------------------- state and listeners

    public int getSessionState() {
        return sessionState;
    }

    /**
     * Sets the session state and tells the listeners, even when the state itself is unchanged
     * (the link states or the message may be new).
     *
     * @param state the new session state
     * @param linkStates the states of the price links, or null to keep the last ones
     * @param message a message for the user, or null
     * @param type 0 for a plain change, 1 when the change reports an error
     */
    protected void setSessionState(int state, int[] linkStates, String message, int type) {
        // The state is written before firing, so listeners read the new state.
        sessionState = state;
        if (linkStates != null) {
            this.linkStates = linkStates;
        }
        fireSessionEvent(type, message);
    }

    public void addSessionListener(SessionListener listener) {
        // Null and already added listeners are ignored, so each listener hears an event once.
        if (listener != null && !sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Tells the listeners about progress (e.g. "Connecting ..."), with the current state.
     */
    protected void fireProgressEvent(String message) {
        fireSessionEvent(0, message);
    }

    /**
     * Tells the listeners about a warning given at login, with the current state.
     */
    protected void fireSessionWarning(String message) {
        logger.warn("Session warning: " + message);
        fireSessionEvent(0, message);
    }

    /**
     * Tells the listeners that a login failed, as an error event with the current state.
     */
    protected void fireLoginFailedEvent(String reason) {
        logger.error("Login failed: " + reason);
        fireSessionEvent(1, reason);
    }

    /**
     * Tells the listeners that the server logged the user out.
     */
    protected void fireForcedLogout(String reason) {
        logger.warn("Forced logout: " + reason);
        // Not a state event: the session state is left as it is.
        for (SessionListener l : sessionListeners) {
            l.forcedLogout(reason);
        }
    }

    private void fireSessionEvent(int type, String message) {
        // One event is shared by all listeners. A listener that throws ends the loop: later
        // listeners do not hear of the event, and the exception reaches the caller.
        SessionEvent evt = new SessionEvent(this, type, sessionState, linkStates, message);
        for (SessionListener l : sessionListeners) {
            l.stateChanged(evt);
        }
    }

    // ---------------------------------------------------------------- property changes

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Fires a change of the property with no values, e.g. "STATE_LOADED".
     */
    protected void firePropertyChanged(String propertyName) {
        // With both values null PropertyChangeSupport always fires, so every call reaches the
        // listeners.
        propertyChangeSupport.firePropertyChange(propertyName, null, null);
    }

    /**
     * Fires a change of the property with the value as its new value (and no old value), so every
     * call reaches the listeners.
     */
    protected void firePropertyChanged(String propertyName, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }

    // ---------------------------------------------------------------- background tasks

    /**
     * Queues the task; the session's background thread runs the tasks one at a time, in the order
     * they were added. A task that throws is logged and the next one runs.
     */
    public void addBackgroundTask(final BackgroundTask task) {
        ExecutorService executor;
        // The lock guards only the creation and swapping of the executor.
        synchronized (this) {
            if (backgroundExecutor == null) {
                backgroundExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("SessionBackgroundTask"));
            }
            executor = backgroundExecutor;
        }
        executor.execute(new Runnable() {
            public void run() {
                try {
                    task.runInBackground();
                } catch (RuntimeException e) {
                    logger.error("Background task failed", e);
                }
            }
        });
    }

    /**
     * Stops the background thread: tasks not started yet are dropped and a running task is
     * interrupted. A task added later starts a new background thread.
     */
    public void stop() {
        ExecutorService executor;
        synchronized (this) {
            executor = backgroundExecutor;
            backgroundExecutor = null;
        }
        if (executor != null) {
            // shutdownNow returns the tasks never started and interrupts the one running.
            int dropped = executor.shutdownNow().size();
            if (dropped > 0) {
                logger.warn("Session stopped with " + dropped + " background tasks not run");
            }
        }
    }

    // ---------------------------------------------------------------- expired objects

    /**
     * Registers an object that has expired, to be purged later; the object gets a zombie until
     * then. An object already registered is left as it is.
     */
    public void registerExpired(ExpiryDelegate expired) {
        ExpiryDelegate.Zombie zombie;
        synchronized (expiredObjects) {
            // Objects are keyed by their equals and hashCode, so an equal object counts as already
            // registered.
            if (expiredObjects.containsKey(expired)) {
                return;
            }
            zombie = new ExpiryDelegate.Zombie(expired);
            expiredObjects.put(expired, zombie);
        }
        // Set outside the lock, so the delegate's code does not run while the registry is locked.
        expired.setZombie(zombie);
    }

    /**
     * @return a copy of the expired objects not purged yet, in the order they were registered
     */
    public Set<ExpiryDelegate> getExpiredObjects() {
        synchronized (expiredObjects) {
            return new LinkedHashSet<ExpiryDelegate>(expiredObjects.keySet());
        }
    }

    /**
     * Purges the expired objects: the registry is cleared, then each object is set to PURGED (so
     * its listeners hear of it), removed from the session by {@link ExpiryDelegate#removeExpired()},
     * loses its zombie and is passed to {@link #updateExpiryStatusOwner(ExpiryStatusOwner)}.
     */
    public void removeExpiredObjects() {
        List<ExpiryDelegate.Zombie> zombies;
        synchronized (expiredObjects) {
            zombies = new ArrayList<ExpiryDelegate.Zombie>(expiredObjects.values());
            // Cleared before purging, so objects registered during the purge wait for the next one
            // and getExpiredObjects no longer lists those being purged.
            expiredObjects.clear();
        }
        for (ExpiryDelegate.Zombie zombie : zombies) {
            ExpiryDelegate expired = zombie.getDelegate();
            // Each object is purged in its own try, so one failure does not stop the rest; the
            // failed object has already left the registry.
            try {
                expired.setExpiryStatus(ExpiryStatus.PURGED);
                expired.removeExpired();
                expired.setZombie(null);
                updateExpiryStatusOwner(expired);
            } catch (RuntimeException e) {
                logger.error("Could not purge " + expired, e);
            }
        }
    }

    /**
     * Called when the expiry status of an object has been changed by the session or the server's
     * status updates.
     */
    protected abstract void updateExpiryStatusOwner(ExpiryStatusOwner expiryStatusOwner);

    // ---------------------------------------------------------------- monitors

    /**
     * @return the fills collected under the tag since it was first asked for; each new fill is
     *         appended to it
     */
    public DefaultListModel getFillsMonitor(String tag) {
        return fillsMonitor.getMonitor(tag);
    }

    /**
     * Stops collecting fills under the tag.
     */
    public void releaseFillsMonitor(String tag) {
        fillsMonitor.release(tag);
    }

    /**
     * Appends the fill to every fills monitor in use.
     */
    public void notifyFillMonitors(Fill fill) {
        fillsMonitor.add(fill);
    }

    /**
     * Passes a message for the user to the message handler and fires it as {@link #MESSAGE_PROPERTY}.
     */
    public void notifyMessageMonitors(Message message) {
        // Handed to the message handler before listeners are told.
        MessageHandler.getMessageHandler().addMessage(message);
        firePropertyChanged(MESSAGE_PROPERTY, message);
    }

    /**
     * Fires a request for quote as {@link #RFQ_PROPERTY}.
     */
    public void notifyRfqMonitors(RFQ rfq) {
        firePropertyChanged(RFQ_PROPERTY, rfq);
    }

    /**
     * Fires a (non-cumulative) block trade as {@link #BLOCK_TRADE_PROPERTY}.
     */
    public void notifyBlockTradeMonitors(BlockTradeVolume blockTrade) {
        firePropertyChanged(BLOCK_TRADE_PROPERTY, blockTrade);
    }

    /**
     * Fires the server's answer to a strategy creation request as {@link #STRATEGY_CREATION_PROPERTY}.
     */
    public void notifyStrategyCreation(StrategyStasMessage message) {
        firePropertyChanged(STRATEGY_CREATION_PROPERTY, message);
    }

    /**
     * Fires {@link #REPORT_DOWNLOAD_COMPLETE_PROPERTY} once the requested reports have been
     * downloaded.
     */
    protected void notifyReportDownloadComplete(ReportDownloadComplete reportDownloadComplete) {
        firePropertyChanged(REPORT_DOWNLOAD_COMPLETE_PROPERTY, reportDownloadComplete);
    }

    /**
     * Fires the event as {@link #OBJECT_EVENT_PROPERTY}.
     */
    protected void postObjectEvent(ObjectEvent event) {
        firePropertyChanged(OBJECT_EVENT_PROPERTY, event);
    }

    // ---------------------------------------------------------------- users and features

    /**
     * @return the user logged in through the session, or null before login
     */
    public abstract User getUser();

    /**
     * @return the login name of the session's user, or its user id
     */
    public abstract String getUserName();

    /**
     * @return the session's user if the name is its user id or login name, otherwise null
     */
    public User getUser(String userName) {
        User user = getUser();
        // A null name, or no user yet, gives null.
        if (user != null && userName != null
                && (userName.equals(getUserID()) || userName.equals(getUserName()))) {
            return user;
        }
        return null;
    }

    /**
     * @return whether the named user has the feature; for the session's own user, or a user the
     *         session does not know, whether the session has it
     */
    public boolean isFeatureSupported(String userName, int feature) {
        User user = getUser(userName);
        if (user instanceof JUser && user != getUser()) {
            return ((JUser) user).isFeatureSupported(feature);
        }
        return isFeatureSupported(feature);
    }

    /**
     * @return true if the user may use the server's Prism (feature 4)
     */
    public boolean isPrismServerEnabled() {
        return isFeatureSupported(4);
    }

    /**
     * @param coreSystemType the core system type given at login: "N" VMS core, "Y" global trading
     *            core, "T" Turkdex core
     */
    public void setCoreSystemType(String coreSystemType) {
        this.coreSystemType = coreSystemType;
    }

    /**
     * @return true if the session is connected to a global trading core, where orders, fills and
     *         positions expire and are purged
     */
    public boolean isGlobalTrading() {
        // The constant comes first, so a null core system type (before login) gives false.
        return GLOBAL_TRADING_CORE_SYSTEM.equals(coreSystemType);
    }

    /**
     * @param baseCurrency the user's currency given at login
     */
    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public String getRiskSessionId() {
        return riskSessionId;
    }

    public void setRiskSessionId(String riskSessionId) {
        this.riskSessionId = riskSessionId;
    }

    // ---------------------------------------------------------------- end of session

    /**
     * Records the end-of-session step the exchange has reached.
     */
    public void setEndOfSessionStarted(EndOfSession level, String exchange) {
        // Null arguments are ignored, since the map takes no nulls.
        if (exchange != null && level != null) {
            endOfSession.put(exchange, level);
        }
    }

    /**
     * @return true while the exchange's end-of-session processing runs (started and not ended)
     */
    public boolean isEndOfSessionStarted(String exchange) {
        if (exchange == null) {
            return false;
        }
        EndOfSession level = endOfSession.get(exchange);
        // A recorded END counts as not running, the same as no entry.
        return level != null && level != EndOfSession.END;
    }

    /**
     * Ends the exchange's end-of-session processing and purges the objects that expired.
     */
    public void processEndOfEOS(String exchange) {
        if (exchange != null) {
            // Removed before the purge, so isEndOfSessionStarted is already false while objects
            // are purged.
            endOfSession.remove(exchange);
        }
        boolean anyExpired;
        synchronized (expiredObjects) {
            // Checked under the lock; removeExpiredObjects takes the lock again and copes with an
            // empty registry if another thread purged in between.
            anyExpired = !expiredObjects.isEmpty();
        }
        if (anyExpired) {
            removeExpiredObjects();
        }
    }

    // ---------------------------------------------------------------- saved state

    /**
     * @return the user's naming choices for reference data
     */
    public abstract NameTranslator getNameTranslator();

    /**
     * Loads the session's saved state from the node: the naming choices of the name translator.
     */
    public void loadState(Preferences node) throws BackingStoreException {
        // Synced first, so reads see what has been committed to the backing store.
        node.sync();
        getNameTranslator().loadState(node);
    }
}

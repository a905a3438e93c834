package com.peltalor.api.pdd;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceSubscriptionManager;
import com.peltalor.api.Priceable;
import com.peltalor.msghandler.ConnectThread;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.EnvironmentType;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The price feed of the PDD protocol. {@link #setupConnection} builds the connection to the PDD
 * servers (in demo mode the recorded demo prices), {@link #connect} starts it on its own thread,
 * and subscriptions go to the server as "exchange/contract/date" subscriptions. The connection
 * keeps its subscriptions and sends them again after a reconnect.
 */
public class PDDFeed extends PddConnector implements PriceFeed {

    private static final Logger logger = Logger.getLogger(PDDFeed.class);

    private PDDFeedConnection connection;
    private Thread connectionThread;
    private PriceSubscriptionManager subscriptionManager;

    /**
     * Replaces any earlier connection. The message logger is taken at this point, so setLogFile
     * must be called before this to take effect.
     */
    protected void setupConnection(List<AddressAndPort> addresses, boolean ssl) throws IOException {
        // The message logger is read now; a later setLogFile does not reach this connection.
        connection = new PDDFeedConnection(addresses, ssl, getMessageLogger());
        // Cleared so connect starts a thread for the new connection instead of treating the old
        // thread as running.
        connectionThread = null;
        connection.addConnectionListener(new MDSListener());
        // A manager set before setupConnection is passed on here, so the two calls may come in
        // either order.
        if (subscriptionManager != null) {
            connection.setPriceSubscriptionManager(subscriptionManager);
        }
    }

    /**
     * Starts the connection thread; setupConnection must have been called first. A second call
     * while the thread runs does nothing.
     */
    public void connect(EnvironmentType environmentType) throws IOException {
        if (connection == null) {
            throw new IllegalStateException("Must call setupConnection before connecting");
        }
        // Only a live thread blocks a new start; once it has ended, connect starts another on the
        // same connection.
        if (connectionThread != null && connectionThread.isAlive()) {
            return;
        }
        // Set before the thread starts, so the connection sees it from its first step.
        connection.setEnvironmentType(environmentType);
        connectionThread = new Thread(connection, "PDDFeed");
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    /**
     * The manager resolves incoming price codes to priceables, and gives the version and user
     * sent when the feed synchronises.
     */
    public void setPriceSubscriptionManager(PriceSubscriptionManager priceSubscriptionMgr) {
        subscriptionManager = priceSubscriptionMgr;
        if (connection != null && priceSubscriptionMgr != null) {
            connection.setPriceSubscriptionManager(priceSubscriptionMgr);
        }
    }

    /**
     * Gives the connection thread, or null before setupConnection.
     */
    public ConnectThread getConnectThread() {
        // The connection itself is the connect thread; null before setupConnection.
        return connection;
    }

    protected String getLogTag() {
        return "pdd";
    }

    public void subscribe(Priceable priceable) {
        String[] id = splitId(priceable);
        // An id with fewer than three parts is dropped without any subscription.
        if (id != null && id.length == 3) {
            connection.subscribe(id[0], id[1], id[2]);
        }
    }

    public void unsubscribe(Priceable priceable) {
        String[] id = splitId(priceable);
        if (id != null && id.length == 3) {
            connection.unsubscribe(id[0], id[1], id[2]);
        }
    }

    /**
     * Subscribes the whole contract: all the dates of the commodity.
     */
    public void subscribeMarket(Commodity commodity) {
        if (isSetUp()) {
            // A null date asks for every date of the contract.
            connection.subscribe(commodity.getExchange().getName(), commodity.getName(), null);
        }
    }

    public void unsubscribeMarket(Commodity commodity) {
        if (isSetUp()) {
            connection.unsubscribe(commodity.getExchange().getName(), commodity.getName(), null);
        }
    }

    /**
     * Subscribes the whole exchange (a broadcast subscription), for its exchange wide messages.
     */
    public void subscribeExchange(Exchange exchange) {
        if (isSetUp()) {
            // Null contract and date make this the exchange wide subscription.
            connection.subscribe(exchange.getName(), null, null);
        }
    }

    public void unsubscribeExchange(Exchange exchange) {
        if (isSetUp()) {
            connection.unsubscribe(exchange.getName(), null, null);
        }
    }

    private boolean isSetUp() {
        if (connection == null) {
            logger.warn("PDD feed used before setupConnection; subscription dropped");
            return false;
        }
        return true;
    }

    /**
     * Splits the priceable's subscription id "exchange/contract/date" into at most three parts,
     * or gives null when the feed is not set up or the priceable has no id.
     */
    private String[] splitId(Priceable priceable) {
        if (!isSetUp()) {
            return null;
        }
        String id = priceable.getSubscriptionId(0);
        if (id == null) {
            logger.warn("No subscription id for " + priceable);
            return null;
        }
        // The limit keeps further slashes in the date part, e.g. "X/C/a/b" gives "X", "C" and
        // "a/b".
        return id.split("/", 3);
    }
}

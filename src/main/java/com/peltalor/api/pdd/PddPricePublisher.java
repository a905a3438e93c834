/*
 * Publishes prices over a PDD publisher connection. The caller runs the inherited public
 * setupConnection, which resolves addresses and calls the protected setupConnection here to build
 * the connection. connect then starts that connection on its own thread, and publishPrices hands
 * tradables to it. Until setup has run, connect throws and both publishPrices methods do nothing.
 */
package com.peltalor.api.pdd;

import com.peltalor.api.PriceEvent;
import com.peltalor.api.PricePublisher;
import com.peltalor.api.PriceServerDetails;
import com.peltalor.api.Tradable;
import com.peltalor.msghandler.ConnectThread;
import com.peltalor.msghandler.MessageFactory;
import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.EnvironmentType;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The publisher api implementation for the PDD protocol.
 *
 */
class PddPricePublisher extends PddConnector implements PricePublisher {
    private static Logger logger = Logger.getLogger(PddPricePublisher.class);
    /**
     * Null until setupConnection runs; it is also returned as the connect thread behind the
     * inherited disconnect and address queries.
     */
    private PddPricePublisherConnection connection;

    private String exchange;
    private int majorVersion;
    private int minorVersion;

    /**
     * The exchange and version numbers are only kept to be passed to the connection when it is
     * created.
     */
    PddPricePublisher(String exchange, int majorVersion, int minorVersion) {
        this.exchange = exchange;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    /**
     * Starts the publisher connection thread; setupConnection must have been called first.
     */
    public void connect(EnvironmentType environmentType) throws IllegalStateException, IOException {
        if (connection == null) {
            throw new IllegalStateException("Must call setupConnection before connecting");
        }
        // The environment type is applied to the connection before its thread starts.
        connection.setEnvironmentType(environmentType);
        new Thread(connection, "PricePublisher").start();
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.pdd.PddConnector#setupConnection(java.util.List, boolean)
     */
    protected void setupConnection(List<AddressAndPort> addresses, boolean ssl) throws IOException {
        // Handshake interval and timeout go into MessageFactory through static setters before the
        // connection exists.
        MessageFactory.setHandshakeInterval(PriceServerDetails.getHandshakeInterval());
        MessageFactory.setHandshakeTimeout(PriceServerDetails.getHandshakeTimeout());
        // Uses whatever logger setLogFile set earlier, or null if it was never called.
        this.connection = new PddPricePublisherConnection(addresses, ssl, getMessageLogger(), exchange, majorVersion, minorVersion);
    }


     /**
     * {@inheritDoc}
     * @see com.peltalor.api.PricePublisher#publishPrices(
     *      com.peltalor.api.Tradable)
     */
    public void publishPrices(Tradable tradable) {
        if (connection != null) {
            try {
                // Send failures are logged and not rethrown, so callers never see
                // MsgHandlerException.
                connection.sendPriceUpdate(tradable);
            } catch (MsgHandlerException e) {
                logger.error("Error publishing prices", e);
            }
        }
    }



    /**
     * @see com.peltalor.api.PricePublisher#publishPrices(com.peltalor.api.PriceEvent)
     */
    public void publishPrices(PriceEvent priceEvent) {
        if (connection != null) {
            try {
                // Failures are printed as a stack trace and not rethrown.
                connection.sendPriceUpdate(priceEvent);
            } catch (MsgHandlerException e) {
                e.printStackTrace();
            }
        }
    }



    /* (non-Javadoc)
     * @see com.peltalor.api.pdd.PddConnector#getLogTag()
     */
    protected String getLogTag() {
        // Tag handed to MessageLogger when setLogFile creates it.
        return "pricePublisher";
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.pdd.PddConnector#getConnectThread()
     */
    protected ConnectThread getConnectThread() {
        return connection;
    }





}

/*
 * Base for PDD price connectors: it turns server details into resolved address/port pairs, hands
 * them to a subclass that builds the connection thread, and forwards that thread's state changes
 * as LINKSTATE property events. Subclasses supply the thread, the log tag and the protected
 * setupConnection, and the public methods here delegate to getConnectThread() with fallback values
 * while it is null. setLogFile has to come before setupConnection for its logger to reach a
 * connection built from getMessageLogger().
 */
package com.peltalor.api.pdd;

import com.peltalor.api.PriceConnector;
import com.peltalor.api.PriceServerDetails;
import com.peltalor.msghandler.ConnectThread;
import com.peltalor.msghandler.ConnectionListener;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base PDD connector class.
 *
 */
abstract class PddConnector extends PropertyChangeSupport implements PriceConnector {
    private static Logger logger = Logger.getLogger(PddConnector.class);

    protected List<AddressAndPort> addresses;
    /**
     * Null until setLogFile gets a non-null stream; a later call with null keeps the previous
     * logger.
     */
    private MessageLogger msgLogger;
    private int linkState;

    public PddConnector() {
        // PropertyChangeSupport rejects a null source, so a fresh object is used; listeners
        // therefore see that object, not this connector, as the event source.
        super(new Object());
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.PriceConnector#disconnect()
     */
    public void disconnect() {
        // Before setupConnection there is no thread and disconnect does nothing; otherwise the
        // terminate flag is set first and the current connection is dropped after it.
        if (getConnectThread() != null) {
            getConnectThread().setTerminateFlag();
            getConnectThread().dropCurrentConnection();
        }
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.PriceConnector#getAddresses()
     */
    public String[] getAddresses() {
        // Null, not an empty array, when no connect thread exists yet.
        String[] value = null;
        if (getConnectThread() != null) {
            value = getConnectThread().getAllAddresses();
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.PriceConnector#getCurrentAddressIndex()
     */
    public int getCurrentAddressIndex() {
        int value = 0;
        if (getConnectThread() != null) {
            value = getConnectThread().getCurrentAddressIndex();
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.PriceConnector#getLinkState()
     */
    public int getLinkState() {
        return linkState;
    }

    protected void setLinkState(int state) {
        int old = this.linkState;
        this.linkState = state;
        // PropertyChangeSupport skips the event when old and new values are equal, so repeating
        // the same state notifies nobody.
        firePropertyChange("LINKSTATE", old, state);
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.PriceConnector#setLogFile(java.io.OutputStream)
     */
    public void setLogFile(OutputStream log) {
        if (log != null) {
            msgLogger = new MessageLogger(log, getLogTag());
        }
    }

    /* (non-Javadoc)
     * @see com.peltalor.api.PriceConnector#setupConnection()
     */
    public void setupConnection(PriceServerDetails[] serverDetails) throws IOException {

        // In demo mode a fixed dummy address is used
        ArrayList<AddressAndPort> addresses = new ArrayList<AddressAndPort>();

        // Demo mode ignores serverDetails entirely and supplies one placeholder address with port
        // 0.
        if (DemoContext.INSTANCE.isDemo()) {
            addresses.add(new AddressAndPort(InetAddress.getByName("1.2.3.4"), 0));
        } else {
            // Each entry is resolved separately; a bad host or non-numeric port is logged and
            // skipped, so the list may end up shorter than serverDetails, or empty.
            for (PriceServerDetails psd : serverDetails) {
                try {
                    InetAddress address = InetAddress.getByName(psd.getAddress());
                    int port = Integer.parseInt(psd.getPort());
                    AddressAndPort pfa = new AddressAndPort(address, port);
                    addresses.add(pfa);
                } catch (UnknownHostException ue) {
                    logger.error("Unknown STAS IP Address " + psd.getAddress(), ue);
                } catch (NumberFormatException ne) {
                    logger.error("Unknown STAS Port " + psd.getPort(), ne);
                }

            }
        }

        // The SSL choice comes from a static on PriceServerDetails, not from the individual
        // entries.
        setupConnection(addresses, PriceServerDetails.isSsl());
    }

    protected abstract void setupConnection(List<AddressAndPort> addresses, boolean ssl) throws IOException;
    protected abstract ConnectThread getConnectThread();
    protected abstract String getLogTag();

    protected MessageLogger getMessageLogger() {
        return msgLogger;
    }

    /**
     * Inner, non-static listener, so each state change updates the enclosing connector's link
     * state.
     */
    public class MDSListener implements ConnectionListener {
        public void connectionStateChanged(int newState) {
            setLinkState(translateState(newState));
        }

        /**
         * Maps a connect thread state to a price connector link state.
         */
        public int translateState(int mdsState) {
            // Worked mapping: state 1 becomes 4, state 2 becomes 2, and any unlisted value such as
            // 7 becomes 6.
            switch (mdsState) {
            case 0:
                return 3;
            case 1:
                return 4;
            case 2:
                return 2;
            default:
                return 6;
            }
        }
    }
}

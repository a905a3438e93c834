package com.peltalor.api;

import com.peltalor.util.EnvironmentType;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A connection to price servers. Its link state is 3 while connected and 4 once closed; changes
 * are fired to property change listeners.
 */
public interface PriceConnector {

    /**
     * Sets up the connection to the given servers; call before {@link #connect(EnvironmentType)}.
     */
    void setupConnection(PriceServerDetails[] serverDetails) throws IOException;

    /**
     * Starts the connection.
     *
     * @throws IllegalStateException when the connection has not been set up
     */
    void connect(EnvironmentType environmentType) throws IllegalStateException, IOException;

    /**
     * Closing moves the link state to 4.
     */
    void disconnect();

    /**
     * 3 while connected, 4 once closed; every change is also fired to the listeners.
     */
    int getLinkState();

    /**
     * @return descriptions of the server addresses
     */
    String[] getAddresses();

    /**
     * An index into getAddresses(), for the server now in use.
     */
    int getCurrentAddressIndex();

    /**
     * Logs the price messages to the given stream.
     */
    void setLogFile(OutputStream log);

    /**
     * Link state changes are fired here; a listener sees only the changes made after it was added.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
}

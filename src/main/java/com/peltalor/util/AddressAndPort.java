package com.peltalor.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A server address: host and port.
 */
public class AddressAndPort {

    private final InetAddress address;
    private final int port;

    public AddressAndPort(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Parses a server address such as "socket://localhost:4444" or "localhost:4444". Any
     * "scheme://" prefix is dropped; the port follows the last ':'.
     *
     * @return the address, or null if the text is null or blank.
     * @throws UnknownHostException if the host cannot be resolved.
     * @throws NumberFormatException if the port is missing or not a number.
     */
    public static AddressAndPort parse(String text) throws UnknownHostException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String hostAndPort = text.trim();
        int schemeEnd = hostAndPort.indexOf("://");
        if (schemeEnd >= 0) {
            hostAndPort = hostAndPort.substring(schemeEnd + 3);
        }
        int colon = hostAndPort.lastIndexOf(':');
        if (colon < 0) {
            throw new NumberFormatException("No port in " + text);
        }
        // A blank or non-numeric port throws NumberFormatException before any host lookup.
        int port = Integer.parseInt(hostAndPort.substring(colon + 1).trim());
        // The host is resolved here, so parsing can wait on name lookup and throws
        // UnknownHostException.
        return new AddressAndPort(InetAddress.getByName(hostAndPort.substring(0, colon).trim()), port);
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns "ip:port", as shown for the current connection.
     */
    @Override
    public String toString() {
        // Shows the resolved IP address, not the host name that was parsed.
        return address.getHostAddress() + ":" + port;
    }
}

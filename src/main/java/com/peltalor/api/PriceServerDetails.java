package com.peltalor.api;

/**
 * The address and port of a price server. Whether the price connections use SSL and their
 * handshake timing are process wide settings held here.
 */
public class PriceServerDetails {

    /**
     * These settings are static, so a change applies to every price connection made afterwards,
     * not to one server.
     */
    private static boolean ssl;
    /**
     * By default a connection is dropped after 15000 ms, which is three missed 5000 ms handshakes.
     */
    private static int handshakeInterval = 5000;
    private static int handshakeTimeout = 15000;

    private final String address;
    /**
     * The port is stored as the text given; nothing here checks that it is a number.
     */
    private final String port;

    /**
     * @param address the host name or address of the server
     * @param port    the port number, as text
     */
    public PriceServerDetails(String address, String port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    /**
     * @return whether price connections use SSL; false unless set
     */
    public static boolean isSsl() {
        return ssl;
    }

    public static void setSsl(boolean useSsl) {
        ssl = useSsl;
    }

    /**
     * @return the interval between handshakes on a price connection, in milliseconds
     */
    public static int getHandshakeInterval() {
        return handshakeInterval;
    }

    public static void setHandshakeInterval(int interval) {
        // This and the other setters store any value, zero and negative included.
        handshakeInterval = interval;
    }

    /**
     * @return the time without a handshake after which a price connection is dropped, in
     *         milliseconds
     */
    public static int getHandshakeTimeout() {
        return handshakeTimeout;
    }

    public static void setHandshakeTimeout(int timeout) {
        handshakeTimeout = timeout;
    }
}

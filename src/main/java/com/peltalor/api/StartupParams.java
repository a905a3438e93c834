package com.peltalor.api;

import com.peltalor.util.PeltalorApplicationID;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings a session is started with: where the STAS servers are, who logs in and how.
 * Servers are given as "socket://host:port".
 */
public class StartupParams {

    /** The STAS servers to connect to, tried in order, e.g. "socket://localhost:4444". */
    public List<String> servers = new ArrayList<String>();

    /** The report servers. */
    public List<String> reportServers = new ArrayList<String>();

    /**
     * These fields are public and unchecked, and nothing here copies or validates them.
     */
    public String userName;

    public String password;

    /** A new password to set at login, or null to keep the current one. */
    public String newPassword;

    public String oneTimePassword;

    public String applicationID;

    public String applicationVersion;

    public String licence;

    /** The application the session belongs to. */
    public PeltalorApplicationID type;

    /** True when the session logs in as a gateway. */
    public boolean isGateway;

    /**
     * Kept as text, like optionRange, not as a boolean.
     */
    public String continiousTrading;

    /** "Y" to ask for the option range at login. */
    public String optionRange = "N";

    public String senderCompId;

    public String targetCompId;

    public String senderLocationID;

    public Apim apim;

    /** The login certificates; when set the STAS connection uses SSL. */
    public String loginCerts;

    /** Where the STAS messages are logged, or null for no log. */
    public OutputStream stasLog;

    /** The heartbeat interval of the STAS connection, in seconds. */
    public int handshakeInterval = 5;

    /** The time without a heartbeat after which the STAS connection is dropped, in seconds. */
    public int handshakeTimeout = 15;

    /** True to request the reports once the reference data is downloaded. */
    public boolean reportsRequested;

    /** What happens to working orders on exit: 0 cancels them, any other value leaves them. */
    public int disconnectMode;
}

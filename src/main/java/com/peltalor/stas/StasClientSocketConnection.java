/*
 * Client side of a STAS socket link: it opens a channel to the next server address in a
 * round-robin list (or a demo channel), learns the password encryption type from a handshake, then
 * builds and sends login messages. The twelve-argument sendLogin stores credentials and settings
 * in fields, and login() reads those fields to log in again on its own once a handshake has been
 * seen. The handshake is synchronous: getPasswordEncryptType sends a heartbeat and waits on the
 * inner listener until its callback records the encryption type and notifies. Each login carries
 * sequence numbers, database and name from the inherited queue, and loginMessageHasBeenSent marks
 * later logins as reconnections rather than resets.
 */
package com.peltalor.stas;

import com.peltalor.api.LoginException;
import com.peltalor.api.Session;
import com.peltalor.api.demo.DemoMessageChannel;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.util.List;

public class StasClientSocketConnection extends AbstractStasSocketConnection {

    /**
     * Application ID placed in the login whenever the caller's is null.
     */
    private static final String PATSPRO = "PATSPRO";
    private String userName;
    private String password;
    private String newPassword;
    private String oneTimePassword;

    private String applicationID;
    private String applicationVersion;
    private String apiVersion;
    private String license;
    private boolean requiresStrategyCreationOrderType;
    private boolean gateway;
    private String continiousTrading;

    /**
     * Raw option-range flag; getOptionRange treats only "Y", ignoring case and surrounding spaces,
     * as true, so the default "N" reads as false.
     */
    private String optionRange = "N";

    private List<AddressAndPort> addressList;
    /**
     * Starts at -1 so the first getNextAddress call advances to index 0.
     */
    private int addressIndex = -1;
    /**
     * False until the first login built from stored fields has been sent; from then on logins say
     * reconnecting instead of reset.
     */
    private boolean loginMessageHasBeenSent = false;
    private boolean ssl;
    
    /**
     * Copied into every login as the live-client flag.
     */
    private boolean live;
    
    private HandshakeAPI heartbeat = new HandshakeAPI();
    private final HandshakeResponseListener heartbeatListener = new HandshakeResponseListener();
    /**
     * Turned on once a handshake supplies the encryption type; until then login() sends nothing
     * and still reports success.
     */
    private boolean autoLogin = false;
    /**
     * Written by the handshake listener; null means no handshake for this connection has arrived
     * yet.
     */
    private PasswordEncryptionType encryption;
    private Session session;

    public StasClientSocketConnection(MessageLogger messageLogger, StasConnectionStateListener listener,
            List<AddressAndPort> addresses, boolean ssl, boolean isLive) {
        // Defaults: heartbeat interval 5000, timeout 15000, reconnection interval 1000; the
        // heartbeat interval is divided by 1000 for the login's handshake interval, so 5000
        // becomes 5.
        this(messageLogger, listener, addresses, ssl, isLive, 5000, 15000, 1000);

    }

    public StasClientSocketConnection(MessageLogger messageLogger, StasConnectionStateListener listener,
            List<AddressAndPort> addresses, boolean ssl, boolean isLive,
            int heartbeatInterval, int timeout, int reconnectionInterval) {

        super("Incoming Stas Messages Thread", messageLogger);
        this.autoLogin = false;
        this.addressList = addresses;
        this.live = isLive;
        this.ssl = ssl;

        addConnectionListener(listener);
        this.heartbeatInterval = heartbeatInterval;
        this.timeout = timeout;
        this.reconnectionInterval = reconnectionInterval;

        
        // Only a listener that is also a Session is kept, for the demo channel; any other listener
        // leaves session null.
        if (listener instanceof Session) {
            this.session = (Session) listener;
        }
        registerForClientUse();

    }

    public String getUserName() {
        return this.userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOneTimePassword() {
        return this.oneTimePassword;
    }

    public void setOneTimePassword(String oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }

    public String getContiniousTrading() {
        return this.continiousTrading;
    }

    public void setContiniousTrading(String continiousTrading) {
        this.continiousTrading = continiousTrading;
    }

    public boolean getOptionRange() {
        return optionRange.trim().equalsIgnoreCase("Y") ? true : false;
    }

    public void setOptionRange(String optionRange) {
        this.optionRange = optionRange;
    }

    public String getNewPassword() {
        return this.newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getApplicationID() {
        return this.applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getLicense() {
        return this.license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public boolean getRequiresStrategyCreationOrderType() {
        return this.requiresStrategyCreationOrderType;
    }

    public void setRequiresStrategyCreationOrderType(boolean requiresStrategyCreationOrderType) {
        this.requiresStrategyCreationOrderType = requiresStrategyCreationOrderType;
    }

    public boolean isGateway() {
        return this.gateway;
    }

    public void setGateway(boolean isGateway) {
        this.gateway = isGateway;
    }

    @Override
    protected MessageChannel createChannel() throws IOException {

        // The previous channel is closed before a new one is made, so a reconnect does not keep
        // two open.
        if (stasConnection != null) {
            stasConnection.close();
        }
        queue.resetMessageCount();
        // The address rotates even in demo mode, where it is not used.
        AddressAndPort ap = getNextAddress();
        if (DemoContext.INSTANCE.isDemo()) {// demo channel ignores the address
            stasConnection = new DemoMessageChannel(session, getMessageLogger());
        } else if (ap != null) {
            stasConnection = StasMessageSocketChannel.connect(ap, getMessageLogger(), ssl, getTimeout());
        }
        return stasConnection;
    }

    /**
     * Send the credentials of the currently logged in user to mystas server and attempt to log him in to that server.
     *
     * @param user the user to be logged in.
     * @param password the current password to be authenticated.
     * @param newPassword a new password. This must be sent if the current password is about to expire.
     * @param applicationID an optional but patspro recommended application identifier to allow mystas to know who
     *            a login message has come from
     * @param applicationVersion the version number of the application
     * @param apiVersion the version number of this api in <m.v.f> format
     * @param licence the key used to license the supplied application id and api versions.
     * @return true if a login message was sent, false if not.
     * @throws IOException thrown if there was an error writing to the server connection.
     * @throws LoginException thrown if any parameters are invalid.
     */
    public boolean sendLogin(String user, String password, String newPassword, String applicationID,
            String applicationVersion, String apiVersion, String licence,
            boolean requiresStrategyCreationOrderType, boolean isGateway) throws IOException, LoginException {

        // Sends no one-time password or continuous-trading value and keeps the currently stored
        // option range.
        return sendLogin(user, password, newPassword, applicationID, applicationVersion, apiVersion,
                         licence, requiresStrategyCreationOrderType, isGateway, null, null, optionRange);
    }

    public boolean sendLogin(String user, String password, String newPassword, String applicationID,
            String applicationVersion, String apiVersion, String license,
            boolean requiresStrategyCreationOrderType) throws IOException, LoginException {

        // Non-gateway form of the login above.
        return sendLogin(user, password, newPassword, applicationID, applicationVersion, apiVersion, license,
                         requiresStrategyCreationOrderType, false);
    }

    /**
     * Stores the given credentials and settings and sends a login message built from them.
     *
     * @param oneTimePassword - can be left blank if no one time password is required.
     */
    public boolean sendLogin(String user, String password, String newPassword, String applicationID,
            String applicationVersion, String apiVersion, String licence,
            boolean requiresStrategyCreationOrderType, boolean isGateway, String oneTimePassword,
            String continiousTrading, String optionRange) 
            throws IOException, LoginException {

        // Each argument overwrites its stored field, so a later automatic login() reuses these
        // values.
        this.setUserName(user);
        this.setPassword(password);
        this.setNewPassword(newPassword);
        this.setApplicationID(applicationID);
        this.setApplicationVersion(applicationVersion);
        this.setApiVersion(apiVersion);
        this.setLicense(licence);
        this.setRequiresStrategyCreationOrderType(requiresStrategyCreationOrderType);
        this.setGateway(isGateway);
        this.setOneTimePassword(oneTimePassword);
        this.setContiniousTrading(continiousTrading);
        this.setOptionRange(optionRange);
        return this.sendLogin();
    }

    /**
     * Builds a login straight from the arguments without storing them, takes continuous trading
     * from the stored field, sets no option range and leaves loginMessageHasBeenSent untouched;
     * the message is sent with setFlag false.
     */
    public synchronized boolean sendLogonRequest(String user, String password, String newPassword, String applicationID,
            String applicationVersion, String apiVersion, String licence,
            boolean requiresStrategyCreationOrderType, boolean isGateway, String oneTimePassword,
            String senderCompId, String targetCompId) 
            throws IOException, LoginException {

        // May block waiting for the handshake and throw IOException if none arrives.
        PasswordEncryptionType encryptType = this.getPasswordEncryptType();
        if (encryptType == null) {
            return false;
        }
        // Milliseconds to whole seconds by integer division, e.g. 5000 gives 5 and 1500 gives 1.
        int stasHandshakeInterval = this.getHeartbeatInterval() / 1000;
        Login login = new Login(user, password, newPassword,
                encryptType, applicationID == null ? PATSPRO : applicationID,
                stasHandshakeInterval, applicationVersion, apiVersion, oneTimePassword, isGateway, continiousTrading, senderCompId, targetCompId);

        if (licence != null) {
            login.setLicence(licence);
        }

        // "G" marks a gateway login; for clients the Login object's own value stays.
        if (isGateway) {
            login.setClientOrGateway("G");
        }

        login.setWantStrategyCreationOrderTypes(requiresStrategyCreationOrderType);
        this.sendLogin(login, false);
        return true;

    }

    /**
     * Shared tail for both login paths: adds connection-wide state from the queue and the live
     * flag, then hands setFlag to Login.send unchanged.
     */
    private void sendLogin(Login login, boolean setFlag) throws IOException {
        login.setLiveClient(live);
        // Reconnecting and reset are always opposites: the first login resets, later ones
        // reconnect.
        login.setReconnecting(loginMessageHasBeenSent);
        login.setReset(!loginMessageHasBeenSent);
        long refSequenceNumber = queue.getReferenceSequenceNumber();
        // Sequence numbers are only set when positive, so zero leaves the Login default in place.
        if (refSequenceNumber > 0) {
            login.setReferenceSequenceNumber(refSequenceNumber);
        }
        long orderSequenceNumber = queue.getOrderSequenceNumber();
        if (orderSequenceNumber > 0) {
            login.setOrderSequenceNumber(orderSequenceNumber);
        }
        login.setStasDatabase(queue.getStasDatabase());
        login.setStasName(queue.getStasName());
        login.send(stasConnection, setFlag);
    }

    /**
     * Login from stored fields; unlike sendLogonRequest it also sends the option range and marks
     * that a login has gone out.
     */
    public boolean sendLogin() throws LoginException, IOException {
        PasswordEncryptionType encryptType = this.getPasswordEncryptType();
        if (encryptType == null) {
            return false;
        }
        int stasHandshakeInterval = this.getHeartbeatInterval() / 1000;
        Login login;
        login = new Login(this.getUserName(), this.getPassword(), this.getNewPassword(),
                encryptType, this.getApplicationID() == null ? PATSPRO : this
                        .getApplicationID(), stasHandshakeInterval, this.getApplicationVersion(), this
                        .getApiVersion(), this.getOneTimePassword(), this.isGateway(), this.getContiniousTrading());

        if (getLicense() != null) {
            login.setLicence(getLicense());
        }

        if (isGateway()) {
            login.setClientOrGateway("G");
        }

        login.setWantStrategyCreationOrderTypes(getRequiresStrategyCreationOrderType());
        login.setOptionRange(getOptionRange());
        login.setLiveClient(live);
        login.setReconnecting(loginMessageHasBeenSent);
        login.setReset(!loginMessageHasBeenSent);
        long refSequenceNumber = queue.getReferenceSequenceNumber();
        if (refSequenceNumber > 0) {
            login.setReferenceSequenceNumber(refSequenceNumber);
        }
        long orderSequenceNumber = queue.getOrderSequenceNumber();
        if (orderSequenceNumber > 0) {
            login.setOrderSequenceNumber(orderSequenceNumber);
        }
        login.setStasDatabase(queue.getStasDatabase());
        login.setStasName(queue.getStasName());
        this.sendLogin(login, true);
       
        // Reached only if the send returned normally; an IOException leaves the flag false, so the
        // next attempt is still sent as a reset.
        loginMessageHasBeenSent = true;
        return true;
    }

    public void sendLogOff(String userName) throws IOException {
        Logoff logOff = new Logoff(userName);
        logOff.send(stasConnection);
    }

    @Override
    public boolean login() throws IOException {
        // autoLogin is false until a handshake has been seen, so before that this returns true
        // without sending anything.
        if (autoLogin) {
            if (loginMessageHasBeenSent && newPassword != null && !newPassword.isEmpty()){
                // a login with the new password was already sent, so log in with it
                // as the current password and don't request another change.
                password = newPassword;
                newPassword = null;
            }
            // The strategy-creation flag is passed as false here, which overwrites the stored
            // value; a LoginException is printed and reported as false, while an IOException
            // propagates.
            try {
                return sendLogin(userName, password, newPassword, applicationID,
                                applicationVersion, apiVersion, license, false,
                                gateway, oneTimePassword, continiousTrading,
                                optionRange);
            } catch (LoginException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    public void setAutoLogin(boolean login) {
        this.autoLogin = login;
    }

    @Override
    public void resetOrderSequence() {
        queue.resetOrderSequenceNumber();

    }

    @Override
    public void resetReferenceSequence() {
        queue.resetReferenceSequenceNumber();

    }

    @Override
    public void resetLoggedInState() {
        // Clears the inherited logged-in flag so the next login is reported again.
        loggedInHasBeenSent = false;
    }

    /**
     * Returns the next address to connect to, cycling through the list of server addresses.
     *
     * @return the next address from the list of server addresses supplied to the constructor. null if there are no
     *         addresses.
     */
    private AddressAndPort getNextAddress() {
        if (addressList != null && addressList.size() > 0) {
            // Wraps around, e.g. with three addresses the index goes -1, 0, 1, 2, 0.
            addressIndex++;
            addressIndex %= addressList.size();

            return addressList.get(addressIndex);
        }
        return null;
    }

    /**
     * Returns -1 before the first connection attempt.
     */
    public int getCurrentAddressIndex() {
        return addressIndex;
    }

    @Override
    public void sendHeartbeat() throws IOException {
        // With no channel nothing is sent, so a caller waiting for a handshake waits the full
        // time.
        if (stasConnection != null) {
            heartbeat.send(stasConnection);
        }
    }

    @Override
    public boolean isHeartbeatRequired() {
        // are we using demo? if so, we don't want no heartbeats.
        return !DemoContext.INSTANCE.isDemo();
    }

    /**
     * Returns the cached type once known; otherwise sends a heartbeat and waits up to twice the
     * timeout (30000 ms with the default 15000). Waking without a type, whether from unsubscribe
     * during close or an interrupt (whose flag is restored), ends in the IOException.
     */
    public PasswordEncryptionType getPasswordEncryptType() throws IOException {
        if (encryption == null) {
            try {
                sendHeartbeat();
                synchronized (heartbeatListener) {
                    heartbeatListener.wait(getTimeout() * 2);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (encryption == null) {
                throw new IOException("Timeout waiting for handshake");
            } else {
                // The first successful handshake enables automatic logins on later reconnects.
                this.autoLogin = true;
            }
        }
        return encryption;
    }

    public void setStasDatabase(String database) {
        queue.setStasDatabase(database);
    }

    public void setStasName(String name) {
        queue.setStasName(name);
    }

    @Override
    protected synchronized void close(boolean isGiveUp) {
        // Unsubscribing also wakes any thread blocked in getPasswordEncryptType, so it fails at
        // once instead of waiting out the timeout.
        heartbeatListener.unsubscribe();
        resetLoggedInState();
        super.close(isGiveUp);
    }

    @Override
    public void close() {
        heartbeatListener.unsubscribe();
        resetLoggedInState();
        super.close();
    }

    /**
     * Registers itself with the shared handshake handler at construction, so handshakes can be
     * caught before any login; the class's methods synchronize on the listener object that
     * getPasswordEncryptType waits on.
     */
    private class HandshakeResponseListener implements StasObjectListener<HandshakeSTAS> {

        public HandshakeResponseListener() {
            HandshakeSTAS.MESSAGE_HANDLER.addListener(this);
        }

        @Override
        public synchronized void newObject(HandshakeSTAS handshake, StasConnection connection) {
            // The handler is shared by all connections, so only handshakes arriving on this
            // connection are used.
            if (connection == StasClientSocketConnection.this) {
                encryption = handshake.getPasswordEncryptionType();
                // Removing itself after the first match fixes the encryption type for the life of
                // this object.
                HandshakeSTAS.MESSAGE_HANDLER.removeListener(this);
                notifyAll();
            }
        }

        public void unsubscribe() {
            HandshakeSTAS.MESSAGE_HANDLER.removeListener(this);
            synchronized (this) {
                notifyAll();
            }
        }

    }
}

/*
 * Builds the login request that is sent before any other message. The full constructor encrypts
 * the password and fills the named fields, then writes the initial flag word. The in-memory
 * `flags` field is kept apart from the message's "Flg" field. Bit setters change only `flags`; it
 * reaches "Flg" through `setReconnecting`, the two sequence-number setters, or `send` with
 * `setFlag` true. The no-argument constructor sets no fields and leaves `flags` at 126.
 */
package com.peltalor.stas;

import com.peltalor.api.LoginException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Logs onto STAS. This message must be sent before any other messages.
 *
 */
public class Login extends AbstractStasObject {

  /**
   * Gets the message handler for this message.
   */
  public static final MessageHandler<Login> MESSAGE_HANDLER =
    new DefaultMessageHandler<>(Login.class, "Usr", "3362");
  private static final Logger logger = Logger.getLogger(Login.class);
  private static final String DAPI_VERSION = "8.5";
  /**
   * 126 is RESET + WANT_ORDERS + WANT_FILLS + WANT_ALERTS + WANT_STRATEGY_CREATION_ORDER_TYPES +
   * IFX_ENABLED (2+4+8+16+32+64), with LIVE_CLIENT and RECONNECTION clear.
   */
  private int flags = 126; // the initial flags for this message
  private static final int LIVE_CLIENT = 1;
  private static final int RESET = 2;
  private static final int WANT_ORDERS = 4;
  private static final int WANT_FILLS = 8;
  private static final int WANT_ALERTS = 16;
  private static final int WANT_STRATEGY_CREATION_ORDER_TYPES = 32;
  private static final int IFX_ENABLED = 64;
  private static final int RECONNECTION = 128;
  /**
   * 0x100 (256) lies above every bit in either default value, so it is only on when
   * `setOptionRange(true)` is called.
   */
  private static final int OPTION_RANGE = 0x100;

  public Login() {
    super("3362");
  }

  public Login(String userName, String password, String newPassword, PasswordEncryptionType encryptionType,
               String application, int frequency, String applicationVersion,
               String apiVersion, final String otp, final boolean isGateway, final String continiousTrading)
    throws LoginException {
    // Delegates to the full constructor with empty sender and target comp ids.
    this(userName, password, newPassword, encryptionType, application, frequency,
      applicationVersion, apiVersion, otp, isGateway, continiousTrading, "", "");
  }

  public Login(String userName, String password, String newPassword, PasswordEncryptionType encryptionType,
               String application, int frequency, String applicationVersion,
               String apiVersion, final String otp, final boolean isGateway,
               final String continiousTrading, String senderCompId, String targetCompId)
    throws LoginException {
    super("3362");
    this.create();
    this.setValue("Usr", userName);
    // For a gateway with a null or empty password this stores null; for a client it throws before
    // any later field is set.
    this.setValue("Pwd", encryptPassword(password, encryptionType, isGateway));
    if (newPassword != null && newPassword.length() > 0) {
      // encrypt the new password if present
      this.setValue("NPw", encryptPassword(newPassword, encryptionType, isGateway));
    }
    if (otp != null) {
      this.setValue("OTP", otp);
    }
    this.setIntValue("Frq", frequency);
    this.setValue("AID", application);
    this.setValue("ApV", applicationVersion);
    // `isGateway` also decides whether an empty password is accepted in `encryptPassword`.
    this.setValue("CoG", isGateway ? "G" : "C");
    this.setValue("APIU", apiVersion);
    this.setValue("API", DAPI_VERSION);
    this.setIntValue("Flg", flags);
    // A null value counts as empty. "CT" is written only when the trimmed text equals Y in either
    // case, and the trimmed text is what is stored, so " y " is stored as "y".
    final String ct = continiousTrading == null ? "" : continiousTrading.trim();
    if (ct.equalsIgnoreCase("Y"))
      this.setValue("CT", ct);
    this.setValue("SCId", senderCompId);
    this.setValue("TCId", targetCompId);
    // The request id reuses the user name.
    this.setValue("RqID", userName);
    // 92 is WANT_ORDERS + WANT_FILLS + WANT_ALERTS + IFX_ENABLED, which is 126 minus RESET (2) and
    // WANT_STRATEGY_CREATION_ORDER_TYPES (32). "Flg" keeps 126 until it is rewritten.
    this.flags = 92; // flags used from here on, after the initial value has been written
  }

  /**
   * A non-empty password is encrypted by the given type, and NoSuchAlgorithmException is rethrown
   * as LoginException with its message. An empty or null password returns null for a gateway and
   * throws for a client.
   */
  private static String encryptPassword(String password, PasswordEncryptionType encryptionType, boolean isGateWay)
    throws LoginException {
    String encPassword = null;
    if (password != null && password.length() != 0) {
      // we can only encrypt the password if we have a password to encrypt; a gateway without one gets null
      try {
        encPassword = encryptionType.encryptPassword(password);
      } catch (NoSuchAlgorithmException e) {
        throw new LoginException(e.getLocalizedMessage());
      }
    } else if (!isGateWay) {
      throw new LoginException("Cannot encrypt password. Zero length");
    }
    return encPassword; // return the encrypted password or null
  }

  public String getUser() {
    return this.getValue("Usr");
  }

  @Override
  public void setReferenceSequenceNumber(long sequenceNumber) {
    // Turning on RECONNECTION also writes "Flg". Starting from 92, it becomes 220.
    this.setReconnecting(true); // flag this as a reconnection
    this.setIntValue("Flg", this.flags);
    this.setValue("RSq", Long.toString(sequenceNumber));
  }

  @Override
  public void setOrderSequenceNumber(long sequenceNumber) {
    this.setReconnecting(true); // flag this as a reconnection
    this.setIntValue("Flg", this.flags);
    this.setIntValue("Flg", this.flags);
    this.setValue("Seq", Long.toString(sequenceNumber));
  }

  @Override
  public long getOrderSequenceNumber() {
    // Returns -1 when no sequence number has been set.
    return this.getLongValue("Seq", -1);
  }

  @Override
  public long getReferenceSequenceNumber() {
    return this.getLongValue("RSq", -1);
  }

  public boolean isLiveClient() {
    return (this.flags & LIVE_CLIENT) != 0;
  }

  /**
   * Like the other bit setters, this changes only `flags`. The message's "Flg" field is unchanged
   * until one of the writers listed in the overview runs.
   */
  public void setLiveClient(boolean value) {
    this.flags = value ? this.flags | LIVE_CLIENT : this.flags & ~LIVE_CLIENT;
  }

  public void setOptionRange(boolean optionRange) {
    this.flags = optionRange ? this.flags | OPTION_RANGE : this.flags & ~OPTION_RANGE;
  }

  public boolean getReset() {
    return (this.flags & RESET) != 0;
  }

  public void setReset(boolean value) {
    this.flags = value ? this.flags | RESET : this.flags & ~RESET;
  }

  public boolean getWantOrders() {
    return (this.flags & WANT_ORDERS) != 0;
  }

  public void setWantOrders(boolean value) {
    this.flags = value ? this.flags | WANT_ORDERS : this.flags & ~WANT_ORDERS;
  }

  public boolean getWantFills() {
    return (this.flags & WANT_FILLS) != 0;
  }

  public void setWantFills(boolean value) {
    this.flags = value ? this.flags | WANT_FILLS : this.flags & ~WANT_FILLS;
  }

  public boolean getWantAlerts() {
    return (this.flags & WANT_ALERTS) != 0;
  }

  public void setWantAlerts(boolean value) {
    this.flags = value ? this.flags | WANT_ALERTS : this.flags & ~WANT_ALERTS;
  }

  public boolean getWantStrategyCreationOrderTypes() {
    return (this.flags & WANT_STRATEGY_CREATION_ORDER_TYPES) != 0;
  }

  public void setWantStrategyCreationOrderTypes(boolean value) {
    this.flags = value ? this.flags | WANT_STRATEGY_CREATION_ORDER_TYPES : this.flags &
      ~WANT_STRATEGY_CREATION_ORDER_TYPES;
  }

  public boolean isIfxEnabled() {
    return (this.flags & IFX_ENABLED) != 0;
  }

  public void setIfxEnabled(boolean value) {
    this.flags = value ? this.flags | IFX_ENABLED : this.flags & ~IFX_ENABLED;
  }

  public boolean isReconnecting() {
    return (this.flags & RECONNECTION) != 0;
  }

  /**
   * Flag a login as a reconnect.
   * @param value true if we are reconnecting
   */
  public void setReconnecting(boolean value) {
    this.flags = value ? this.flags | RECONNECTION : this.flags & ~RECONNECTION;
    this.setIntValue("Flg", this.flags);
  }

  /**
   * Clears only the in-memory bits; a "Flg" value already written stays until the next write.
   */
  public void resetFlags() {
    this.flags = 0;
  }

  /**
   * With `setFlag` true the whole flag word is written. Otherwise only the live-client bit is
   * sent, as "1", or null when it is off, so every other bit is left out.
   */
  public void send(MessageChannel socket, boolean setFlag) throws IOException {
    if (setFlag) {
      this.setIntValue("Flg", this.flags);
    } else {
      this.setValue("Flg", isLiveClient() ? String.valueOf(LIVE_CLIENT) : null);
    }
    super.send(socket);
  }

  public int getFrequency() {
    // Returns 0 when "Frq" is absent.
    return this.getIntValue("Frq", 0);
  }

  public void setFrequency(int freq) {
    this.setIntValue("Frq", freq);
  }

  public void setApplicationID(String value) {
    this.setValue("AID", value);
  }

  public String getApplicationID() {
    return this.getValue("AID");
  }

  public void setApplicationVersion(String version) {
    this.setValue("ApV", version);
  }

  public String getApplicationVersion() {
    return this.getValue("ApV");
  }

  public void setLicence(String licence) {
    this.setValue("Lnc", licence);
  }

  public String getLicence() {
    return getValue("Lnc");
  }

  public String getNewPassword() {
    return this.getValue("NPw");
  }

  public void setNewPassword(String newPassword) {
    this.setValue("NPw", newPassword);
  }

  public String getStasDatabase() {
    return this.getValue("DBID");
  }

  /**
   * Used to specify the database to connect to on specified host.
   *
   * @param db The name of the database.
   */
  public void setStasDatabase(String db) {
    // Writes "DBID", a different field from the "TsN" that `setStasName` writes.
    this.setValue("DBID", db);
  }

  public String getClientOrGateway() {
    return this.getValue("CoG");
  }

  public void setClientOrGateway(String clientOrGateway) {
    this.setValue("CoG", clientOrGateway);
  }

  public String getStasName() {
    return getValue("TsN");
  }

  /**
   * Used to specify the database to connect to on specified host.
   *
   * @param db The name of the database.
   */
  public void setStasName(String db) {
    // Stores the value under "TsN", which `getStasName` reads back.
    this.setValue("TsN", db);
  }

}

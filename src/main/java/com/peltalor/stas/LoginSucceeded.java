package com.peltalor.stas;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Response received after successful login.
 *
 */
public class LoginSucceeded extends AbstractStasObject {

  /**
   * Feature bits are held in "Flg" as a hex value, not in decimal. Bit 0x800 and bits 0x10000 to
   * 0x20000, 0x200000 to 0x800000, 0x4000000 and 0x200000000 have no constant here.
   */
  private static final long ENABLE_CLIENT_ROLE1 = 0x10L;
  private static final long ENABLE_CLIENT_ROLE2 = 0x20L;
  private static final long ENABLE_CLIENT_ROLE3 = 0x40L;
  private static final long ENABLE_CLIENT_ROLE4 = 0x80L;
  private static final long ENABLE_IQ_TRADER = 0x100L;
  private static final long ENABLE_BROKER_DESK = 0x200L;
  private static final long ENABLE_CHARTING = 0x400L;
  private static final long ENABLE_PROMARK = 0x1000L;
  private static final long ENABLE_PRISM = 0x2000L;
  private static final long ENABLE_MATRIX = 0x4000L;
  private static final long ENABLE_REPORTS = 0x8000L;
  private static final long ENABLE_BOI = 0x40000L;
  private static final long ENABLE_CROSSING = 0x80000L;
  private static final long ENABLE_REFLECTOR = 0x100000L;
  private static final long ENABLE_REMOTE_INACTIVE = 0x01000000L;
  private static final long ENABLE_BROKER_INTERVENTION = 0x02000000L;
  private static final long ENABLE_OPTIONS = 0x08000000L;
  private static final long ENABLE_STRATEGY = 0x10000000L;
  private static final long ENABLE_FLOOR = 0x20000000L;
  private static final long ENABLE_DOM = 0x40000000L;
  /**
   * 0x80000000L is a long literal, so the test stays positive. An int literal would be negative.
   */
  private static final long ENABLE_POST_TRADE_AMEND = 0x80000000L;
  /**
   * This bit and the two above it need more than 32 bits, which is why the flags are read as a
   * long.
   */
  private static final long ENABLE_BUYING_POWER = 0x100000000L;
  private static final long ENABLE_ORDER_THROTTLE = 0x400000000L;
  private static final long ENABLE_ORM = 0x800000000L;

  /**
   * These are the values seen in "GTOK", as returned by getCoreSystemType.
   */
  private static final String VMS_CORE_SYSTEM = "N";
  private static final String GLOBAL_TRADING_CORE_SYSTEM = "Y";
  private static final String TURKDEX_CORE_SYSTEM = "T";

  /**
   * Gets the message handler for this message.
   */
  public static final MessageHandler<LoginSucceeded> MESSAGE_HANDLER =
    new DefaultMessageHandler<>(LoginSucceeded.class, null, "3625");

  /**
   * Filled from the sub-messages in setValues and keyed by function id. A later sub-message with
   * the same id replaces the earlier one.
   */
  private Map<Integer, ClientFunction> mapClientFunction = new HashMap<>();


  public LoginSucceeded() {
    super("3625");
  }

  /**
   * Gets the default account for this login.
   *
   * @return Account name
   */
  public String getDefaultAccount() {
    return this.getValue("TA");
  }

  public void setDefaultTraderAccount(String name) {
    this.setValue("TA", name);
  }

  /**
   * Gets the User ID for this login
   *
   * @return User Id
   */
  public String getUserID() {
    return this.getValue("Usr");
  }

  public void setUserID(String userName) {
    this.setValue("Usr", userName);
  }

  /**
   * Gets the Login name for this login
   *
   * @return Login name
   */
  public String getLoginName() {
    return this.getValue("LgN");
  }

  public void setLoginName(String loginName) {
    this.setValue("LgN", loginName);
  }

  /**
   * Gets the trade date for this login.
   *
   * @return Trade Date
   */
  public Date getTradeDate() {
    return this.getDateValue("TrD");
  }

  public void setTradeDate(Date date) {
    this.setDateValue("TrD", date);
  }

  /**
   * Gets the core system.
   * N = VMS Core
   * Y = Global Core
   *
   * @return VMS (N) or Global Core (Y).
   */
  public String getCoreSystemType () {
    return this.getValue("GTOK");
  }

  public void setCoreSystemType (String systemType){
    this.setValue("GTOK", systemType);
  }

  /**
   * Read-modify-write on "Flg": only the given bit changes. A missing "Flg" is treated as 0.
   */
  private void setFlagEnabled(long flag, boolean onOff) {
    long flags = getHexValue("Flg", 0);
    if (onOff) {
      flags |= flag;
    } else {
      flags &= ~flag;
    }

    setHexValue("Flg", flags);
  }

  /**
   * Is client role 1 enabled
   *
   * @return True = enabled
   */
  public boolean isClientRole1Enabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_CLIENT_ROLE1) != 0;
  }

  public void setClientRole1Enabled(boolean onOff) {
    setFlagEnabled(ENABLE_CLIENT_ROLE1, onOff);
  }

  /**
   * Is client role 2 enabled
   *
   * @return True = enabled
   */
  public boolean isClientRole2Enabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_CLIENT_ROLE2) != 0;
  }

  public void setClientRole2Enabled(boolean onOff) {
    setFlagEnabled(ENABLE_CLIENT_ROLE2, onOff);
  }

  /**
   * Is client role 3 enabled
   *
   * @return True = enabled
   */
  public boolean isClientRole3Enabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_CLIENT_ROLE3) != 0;
  }

  public void setClientRole3Enabled(boolean onOff) {
    setFlagEnabled(ENABLE_CLIENT_ROLE3, onOff);
  }

  /**
   * Is client role 4 enabled
   *
   * @return True = enabled
   */
  public boolean isClientRole4Enabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_CLIENT_ROLE4) != 0;
  }

  public void setClientRole4Enabled(boolean onOff) {
    setFlagEnabled(ENABLE_CLIENT_ROLE4, onOff);
  }

  /**
   * Is Broker Desk available to this login
   *
   * @return True = available
   */
  public boolean isBrokerDeskEnabled() {
    // A user with a GUI is licensed through client functions, and the "Flg" bit is ignored. The
    // other getters that check isPTAUser follow the same rule.
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.BROKERDESKFIELDS);
    } else {
      final long flags = getHexValue("Flg", 0L);
      return (flags & ENABLE_BROKER_DESK) != 0;
    }
  }

  public void setBrokerDeskEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_BROKER_DESK, onOff);
  }

  /**
   * Is Charting available to this login
   *
   * @return True = available
   */
  public boolean isChartingEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.CHARTING);
    } else {
      final long flags = getHexValue("Flg", 0L);
      return (flags & ENABLE_CHARTING) != 0;
    }
  }

  public void setChartingEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_CHARTING, onOff);
  }

  /**
   * Is ProMark available to this login.
   *
   * @return True = available
   */
  public boolean isProMarkEnabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_PROMARK) != 0;
  }

  public void setProMarkEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_PROMARK, onOff);
  }

  /**
   * Is IQ Trader available to this login.
   *
   * @return True = available
   */
  public boolean isIqTraderEnabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_IQ_TRADER) != 0;
  }

  public void setIqTraderEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_IQ_TRADER, onOff);
  }

  /**
   * Is Prism user enabled.
   *
   * @return True = available
   */
  public boolean isPrismEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.PRISM);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_PRISM) != 0;
    }
  }

  /**
   * Is Excel integration available to this login. Only users with a GUI
   * can have it, through their client functions.
   * @return True = available
   */
  public boolean isExcelIntegrationEnabled(){
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.EXCELINTEGRATION);
    } else {
      // A user without a GUI never has Excel integration, whatever "Flg" holds.
      return false;
    }
  }

  public void setPrismEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_PRISM, onOff);
  }

  /**
   * Is Matrix available to this login.
   *
   * @return True = available
   */
  public boolean isMatrixEnabled() {
    // For a user with a GUI this always returns true, with no flag or function check. The same
    // applies to Reports, BOI, Reflector and Strategy Creation.
    if (this.isPTAUser()) {
      return true;
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_MATRIX) != 0;
    }
  }

  public void setMatrixEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_MATRIX, onOff);
  }

  /**
   * Are Reports available to this login.
   *
   * @return True = available
   */
  public boolean isReportsEnabled() {
    if (this.isPTAUser()) {
      return true;
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_REPORTS) != 0;
    }
  }

  public void setReportsEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_REPORTS, onOff);
  }

  /**
   * Is BOI available to this login.
   *
   * @return True = available
   */
  public boolean isBoiEnabled() {
    if (this.isPTAUser()) {
      return true;
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_BOI) != 0;
    }
  }

  public void setBoiEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_BOI, onOff);
  }

  /**
   * Is Crossing available to this login.
   *
   * @return True = available.
   */
  public boolean isCrossingEnabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_CROSSING) != 0;
  }

  public void setCrossingEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_CROSSING, onOff);
  }

  /**
   * Is Reflector available to this login.
   *
   * @return True = available.
   */
  public boolean isReflectorEnabled() {
    if (this.isPTAUser()) {
      return true;
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_REFLECTOR) != 0;
    }
  }

  public void setReflectorEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_REFLECTOR, onOff);
  }

  /**
   * Is Inactive Orders available to this login.
   *
   * @return True = available
   */
  public boolean isRemoteInactiveEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.COREINACTIVEORDERS);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_REMOTE_INACTIVE) != 0;
    }
  }

  public void setRemoteInactiveEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_REMOTE_INACTIVE, onOff);
  }

  /**
   * Are Options available to this login.
   *
   * @return True = available
   */
  public boolean isOptionsEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.OPTIONS);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_OPTIONS) != 0;
    }
  }

  public void setOptionsEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_OPTIONS, onOff);
  }

  /**
   * Is Strategy Cration available to this login.
   *
   * @return True = available
   */
  public boolean isStrategyCreationEnabled() {
    if (this.isPTAUser()) {
      return true;
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_STRATEGY) != 0;
    }
  }

  public void setStrategyCreationEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_STRATEGY, onOff);
  }

  /**
   * Is Floor resources available to this login.
   *
   * @return True = available
   */
  public boolean isFloorEnabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_FLOOR) != 0;
  }

  public void setFloorEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_FLOOR, onOff);
  }

  /**
   * Is Depth of the market data available to this login.
   *
   * @return True = available
   */
  public boolean isDomEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.DOM);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_DOM) != 0;
    }
  }

  public void setDomEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_DOM, onOff);
  }

  /**
   * Is Post Trade Ammend available to this login.
   *
   * @return True = available
   */
  public boolean isPostTradeAmendEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.POSTTRADEAMEND);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_POST_TRADE_AMEND) != 0;
    }
  }

  public void setPostTradeAmendEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_POST_TRADE_AMEND, onOff);
  }

  /**
   * Is Buying Power available to this login.
   *
   * @return True = available
   */
  public boolean isBuyingPowerEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.BUYINGPOWER);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_BUYING_POWER) != 0;
    }
  }

  public void setBuyingPowerEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_BUYING_POWER, onOff);
  }

  /**
   * Is Order Throttling enabled for this login.
   *
   * @return True = available
   */
  public boolean isOrderThrottleEnabled() {
    final long flags = getHexValue("Flg", 0);
    return (flags & ENABLE_ORDER_THROTTLE) != 0;
  }

  public void setOrderThrottleEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_ORDER_THROTTLE, onOff);
  }

  /**
   * Is Broker Intervention available to this login.
   *
   * @return True = available
   */
  public boolean isBrokerInterventionEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.BROKERINTERVENTION);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_BROKER_INTERVENTION) != 0;
    }
  }

  public void setBrokerInterventionEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_BROKER_INTERVENTION, onOff);
  }

  /**
   * Is Order Management available to this login.
   *
   * @return True = available
   */
    public boolean isOrmEnabled() {
    if (this.isPTAUser()) {
      return this.checkClientFunction(ClientFunction.LicencedFunctions.ORM);
    } else {
      final long flags = getHexValue("Flg", 0);
      return (flags & ENABLE_ORM) != 0;
    }
  }

  /**
   * Gives an indication of whether or not market data is enabled
   *
   * @return Returns whether market data is enabled in the core
   */
  public boolean isMarketDataEnabled() {
    // Returns true when "MDE" is absent.
    return this.getYesNoValueWithDefaultYes("MDE");
  }

  public void setOrmEnabled(boolean onOff) {
    setFlagEnabled(ENABLE_ORM, onOff);
  }

  /**
   * Is a full reference data download forced for this login.
   *
   * @return True = yes. If this is YES the client should download ALL reference data.
   */
  public boolean isFullReferenceDataDownloadForced() {
    return this.getYesNoValue("FDDw");
  }

  public void setFullReferenceDataDownloadForced(boolean value) {
    this.setYesNoValue("FDDw", value);
  }

  /**
   * Is a full order download forced for this login.
   *
   * @return True = yes. If this is YES the client should download ALL order data.
   */
  public boolean isFullOrderDataDownloadForced() {
    return this.getYesNoValue("FODw");
  }

  public void setFullOrderDataDownloadForced(boolean value) {
    this.setYesNoValue("FODw", value);
  }

  /**
   * Get the name of the STAS database for this login.
   *
   * @return Database name.
   */
  public String getStasDatabase() {
    return this.getValue("DBID");
  }

  public void setStasDatabase(String db) {
    this.setValue("DBID", db);
  }

  /**
   * Get the name of the STAS database for this login.
   * Reads the same field as 'getStasDatabase'.
   *
   * @return Database name.
   */
  public String getStasName() {
    // Reads "DBID", unlike Login.getStasName, which uses "TsN".
    return this.getValue("DBID");
  }

  public void setStasName(String stasname) {
    this.setValue("DBID", stasname);
  }

  /**
   * Get the message text as formatted by the server.
   * @return The message
   */
  public String getText() {
    return this.getValue("Txt");
  }

  public void setText(String text) {
    this.setValue("Txt", text);
  }

  /**
   * Replaces the whole feature bitmask, including any bits set one at a time before.
   */
  public void setEnabledFeatures(long bitmask) {
    this.setHexValue("Flg", bitmask);
  }

  /**
   * A missing "GUI" field or an unknown id maps to NOGUI.
   */
  public StasConstants.UserGui getUserGui() {
    StasConstants.UserGui userGui = StasConstants.UserGui.NOGUI;
    final int guiID = this.getIntValue("GUI", StasConstants.UserGui.NOGUI.getGuiId());
    for (StasConstants.UserGui tmpUserGui : StasConstants.UserGui.values()) {
      if (tmpUserGui.getGuiId() == guiID) {
        userGui = tmpUserGui;
        break;
      }
    }
    return userGui;
  }

  /**
   * Checks if the user is on JTrader
   * @return true if the user is on JTrader
   */
  public boolean isJTrader() {
    return this.getUserGui() == StasConstants.UserGui.JTRADER;
  }

  @Override
  public void setValues(StasMessage message, MessageHandler messageHandler) {
    // Plain fields are copied first. Then every sub-message is read as a client function, and
    // these are what the GUI-user getters consult.
    super.setValues(message, messageHandler);

    for (SubMessage sub : message.getSubMessages()) {
      final ClientFunction clientFunction = new ClientFunction(sub);
      mapClientFunction.put(clientFunction.getFunctionId(), clientFunction);
    }
  }

  /**
   * A function with no entry counts as not licensed. So does a function whose entry is present but
   * not valid.
   */
  private boolean checkClientFunction(ClientFunction.LicencedFunctions licencedFunction) {
    final ClientFunction clientFunction = mapClientFunction.get(licencedFunction.getFunctionId());
    if (clientFunction != null) {
      return clientFunction.isFunctionValid();
    }
    return false;
  }

  /**
   * Any GUI other than NOGUI counts as a user with a GUI, not only JTrader.
   */
  private boolean isPTAUser() {
    return this.getUserGui() != StasConstants.UserGui.NOGUI;
  }

  /**
   * Gets the role of the user.
   * @return user role.
   */
  public String getUserRole (){
    return getValue("ROL");
  }

  public void setUserRole (String userRole){
    setValue("ROL", userRole);
  }

  public String getCurrency() {
    return getValue("Cur");
  }

  public void setCurrency(String currency) {
    this.setValue("Cur", currency);
  }

}

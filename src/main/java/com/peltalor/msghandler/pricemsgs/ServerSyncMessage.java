/*
 * Maps the server sync record between a fixed-width byte layout and its fields: protocol major and
 * minor versions, exchange, link identifier, a live or test environment flag, and handshake
 * interval and timeout. readMessage fills the fields from fixed positions, writeMessage encodes
 * them back, and the setters let a caller build one for sending. isFilteredOut always returns
 * false, so no filter suppresses this message, and init resets every field for reuse.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

/**
 * This object represents the STAS Server Sync message.
 */
public class ServerSyncMessage
extends Message
{
  /**
   * The last field read, the timeout at 42 with size 6, ends at 48.
   */
  private static final int SERVER_SYNC_LENGTH = 48;

  /**
   * Each position is the previous one plus that field's size, e.g. EXCHANGE_POS 12 plus
   * EXCHANGE_SIZE 10 gives LINKID_POS 22.
   */
  private static final int MAJOR_VERSION_POS = 4;
  private static final int MINOR_VERSION_POS = 8;
  private static final int EXCHANGE_POS = 12;
  private static final int LINKID_POS = 22;
  private static final int ENVID_POS = 30;
  private static final int HANDSHAKE_POS = 36;
  private static final int TIMEOUT_POS = 42;

  private static final int VERSION_SIZE = 4;
  private static final int EXCHANGE_SIZE = 10;
  private static final int LINKID_SIZE = 8;
  private static final int ENVID_SIZE = 6;
  private static final int HSDETAIL_SIZE = 6;


  private String exchange;
  private String linkId;
  private boolean live;
  private int majorVersion;
  private int minorVersion;
  private int handshakeInterval;
  private int handshakeTimeout;


  /**
   * Constructs new ServerSyncMessage.
   */
  public ServerSyncMessage()
  {
    super(SERVER_SYNCH_ID);
  }

  public int writeMessage(byte[] msg)
      throws MsgHandlerException
  {
    // Fields land two bytes past their read offsets, e.g. the exchange at 14 here against 12 on
    // read.
    encodeInt(msg, 2, 4, id);
    encodeInt(msg, 6, 4, majorVersion);
    encodeInt(msg, 10, 4, minorVersion);
    encodeString(msg, 14, 10, exchange);
    encodeString(msg, 24, 8, linkId);
    // The flag is written as one of two words; readMessage turns only "LIVE" back into true.
    encodeString(msg, 32, 6, live ? "LIVE" : "TEST");
    encodeInt(msg, 38, 6, handshakeInterval);
    encodeInt(msg, 44, 6, handshakeTimeout);
    return SERVER_SYNC_LENGTH;
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    return false;
}

  /**
   * Read Message bytes into an object.
   *
   * @param rawMsg Message to use.
   */
  public void readMessage(byte rawMsg[])
      throws MsgHandlerException
  {
    id = decodeInt(rawMsg, 0, 4);
    majorVersion = decodeInt(rawMsg, MAJOR_VERSION_POS, VERSION_SIZE);
    minorVersion = decodeInt(rawMsg, MINOR_VERSION_POS, VERSION_SIZE);
    exchange = decodeString(rawMsg, EXCHANGE_POS, EXCHANGE_SIZE);
    linkId = decodeString(rawMsg, LINKID_POS, LINKID_SIZE);
    // Any environment text other than exactly "LIVE", including "TEST", leaves live false.
    live = (decodeString(rawMsg, ENVID_POS, ENVID_SIZE).equals("LIVE"));
    // Interval and timeout are each decoded from six characters at consecutive positions 36 and
    // 42.
    handshakeInterval = decodeInt(rawMsg, HANDSHAKE_POS, HSDETAIL_SIZE);
    handshakeTimeout = decodeInt(rawMsg, TIMEOUT_POS, HSDETAIL_SIZE);
  }


  public String getExchange()
  {
    return exchange;
  }

  public void setExchange(String exchange)
  {
    this.exchange = exchange;
  }

  public String getLinkId()
  {
    return linkId;
  }

  public void setLinkId(String linkId)
  {
    this.linkId = linkId;
  }

  public boolean isLive()
  {
    return live;
  }

  public void init()
  {
    exchange = null;
    linkId = null;
    live = false;
    majorVersion = 0;
    minorVersion = 0;
    handshakeInterval = 0;
    handshakeTimeout = 0;
  }

  public void setLive(boolean live)
  {
    this.live = live;
  }

  public int getMajorVersion()
  {
    return majorVersion;
  }

  public void setMajorVersion(int majorVersion)
  {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion()
  {
    return minorVersion;
  }

  public void setMinorVersion(int minorVersion)
  {
    this.minorVersion = minorVersion;
  }

  public int getHandshakeInterval()
  {
    return handshakeInterval;
  }

  public void setHandshakeInterval(int handshakeInterval)
  {
    this.handshakeInterval = handshakeInterval;
  }

  public int getHandshakeTimeout()
  {
    return handshakeTimeout;
  }

  public void setHandshakeTimeout(int handshakeTimeout)
  {
    this.handshakeTimeout = handshakeTimeout;
  }
}

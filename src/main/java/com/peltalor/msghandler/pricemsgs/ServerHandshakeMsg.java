package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

import java.util.Date;

/**
 * This object represents the STAS Server Handshake message.
 */
public class ServerHandshakeMsg
extends Message
implements IHandshakeMessage {
  /**
   * Read layout: id 0 to 3, sent 4 to 26, reply 27 to 49, so 50 bytes.
   */
  static final int SERVER_HANDSHAKE_SIZE = 50;
  static final int SENT_TIME_POS = 4;
  static final int REPLY_TIME_POS = 27;

  Date sent;
  Date reply;


  /**
   * Constructs new ServerHandshakeMsg.
   */
  public ServerHandshakeMsg() {
    // The same class carries both directions: 556 for a handshake, 557 for a reply.
    super(SERVER_HANDSHAKE_ID);
  }

  /**
   * Set message as handshake.
   */
  public void setAsHandshake() {
    id = 556;
  }

  /**
   * Set message as reply.
   */
  public void setAsReply() {
    id = 557;
  }

  /**
   * Return timestamp message was sent.
   * @return Timestamp message was sent.
   */
  public Date getTimeSent() {
    return sent;
  }

  /**
   * Return timestamp message received client reply.
   * @return Timestamp message received client reply.
   */
  public Date getTimeReplied() {
    return reply;
  }


  /**
   * Write Message bytes from an object; the reply time is the current time.
   *
   * @param msg    msg to put data in.
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException {
    encodeInt(msg, 2, 4, id);
    // Writes are shifted 2 from the read positions: sent at 6, reply at 29.
    encodeDate(msg, 6, 23, sent);
    // The stored reply field is ignored when writing; the current time is always sent.
    encodeDate(msg, 29, 23, new Date());
    return SERVER_HANDSHAKE_SIZE;
  }

  public boolean isFilteredOut(DingoFilter filter) {
    // Handshakes are never filtered, whatever the filter holds.
    return false;
  }

  public void init() {
    sent = null;
    reply = null;
  }

  /**
   * Read Message bytes into an object.
   *
   * @param rawMsg Message to use.
   */
  public void readMessage(byte rawMsg[]) throws MsgHandlerException {
      id = decodeInt(rawMsg, 0, 4);
      sent = decodeDate(rawMsg, SENT_TIME_POS, 23);
      reply = decodeDate(rawMsg, REPLY_TIME_POS, 23);
  }
}

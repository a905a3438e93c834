/*
 * Maps a fixed-width, space-padded text record to and from typed fields for a status report about
 * a device. readMessage walks a cursor from offset 0 through the id and fifteen fields, trimming
 * text and parsing numbers with the Message helpers. writeMessage lays the same fields out in the
 * same order but starts at HEADER_LENGTH, leaving the first two bytes of the buffer free. Reading
 * and writing must keep the field order and the size constants in step, because each field's
 * position is the running sum of the widths before it.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;

/**
 * Message for OperationalStatusMsg
 * 
 */
public class OperationalStatusMsg extends Message {
  
  public static final int RUNNING = 1;
  public static final int CLOSED = 2;
  public static final int INITIALISING = 3;
  public static final int OFFLINE = 4;

  /**
   * The fifteen widths below add up to 542, the value of OPERATIONAL_STATUS_LENGTH; changing any
   * width means changing that total too, or the length returned by writeMessage will be wrong.
   */
  private static final int STATUS_TYPE_SIZE = 12;
  private static final int SEQNO_SIZE = 12;
  private static final int DELETED_SIZE = 1;
  private static final int SOME_NUMBER_SIZE = 1;
  private static final int LABEL_SIZE = 35;
  private static final int REST_SIZE = 104;
  private static final int DEVICE_TYPE_SIZE = 16;
  private static final int STATUS_SIZE = 16;
  private static final int SEVERITY_SIZE = 16;
  private static final int DEVICE_NAME_SIZE = 20;
  private static final int COMMENTARY_SIZE = 255;
  private static final int EXCHANGE_SIZE = 10;
  private static final int OWNER_SIZE = 20;
  private static final int TIMESTAMP_SIZE = 14;
  private static final int SYSTEM_ID_SIZE = 10;
  /**
   * The width of the fields; writeMessage adds the id to it.
   */
  private static final int OPERATIONAL_STATUS_LENGTH = 542;

  /**
   * Held as a number although its field is 16 characters wide; a blank field decodes to 0, since
   * the trimmed empty text fails to parse and decodeInt falls back to 0.
   */
  private int status;
  private String exchange;
  private String deviceName;
  private String owner;
  private String statusType;
  private String seqNo;
  private String deleted;
  /**
   * Occupies a single character, so only 0 to 9 round-trip; writing 12 stores just "1", because
   * encodeString cuts text to the field width.
   */
  private int someNumber;
  private String label;
  private String rest;
  private String deviceType;
  private String severity;
  private String commentary;
  private String timeStamp;
  private String systemId;
  
  /**
   * The id starts as STATUS_ID but is replaced by whatever readMessage decodes from the first four
   * bytes.
   */
  public OperationalStatusMsg() {
    super(STATUS_ID);
  }

  /**
   * Expects the record to begin at index 0, with no length prefix, and the buffer to hold at least
   * 546 bytes; a shorter array makes the String constructor throw an index exception.
   */
  public void readMessage(byte[] msg) throws MsgHandlerException {
    int start = 0;

    // decodeInt drops a leading capital letter before parsing, so "A340" and " 340" both give 340,
    // and text that does not parse gives 0.
    id = decodeInt(msg, start, IDENTIFIER_SIZE);
    start += IDENTIFIER_SIZE;

    statusType = decodeString(msg, start, STATUS_TYPE_SIZE);
    start += STATUS_TYPE_SIZE;

    seqNo = decodeString(msg, start, SEQNO_SIZE);
    start += SEQNO_SIZE;

    deleted = decodeString(msg, start, DELETED_SIZE);
    start += DELETED_SIZE;

    someNumber = decodeInt(msg, start, SOME_NUMBER_SIZE);
    start += SOME_NUMBER_SIZE;

    label = decodeString(msg, start, LABEL_SIZE);
    start += LABEL_SIZE;

    rest = decodeString(msg, start, REST_SIZE);
    start += REST_SIZE;

    deviceType = decodeString(msg, start, DEVICE_TYPE_SIZE);
    start += DEVICE_TYPE_SIZE;

    status = decodeInt(msg, start, STATUS_SIZE);
    start += STATUS_SIZE;

    severity = decodeString(msg, start, SEVERITY_SIZE);
    start += SEVERITY_SIZE;

    deviceName = decodeString(msg, start, DEVICE_NAME_SIZE);
    start += DEVICE_NAME_SIZE;

    commentary = decodeString(msg, start, COMMENTARY_SIZE);
    start += COMMENTARY_SIZE;

    exchange = decodeString(msg, start, EXCHANGE_SIZE);
    start += EXCHANGE_SIZE;

    owner = decodeString(msg, start, OWNER_SIZE);
    start += OWNER_SIZE;

    // Kept as raw text rather than decoded with decodeDate, so no date is checked or built here.
    timeStamp = decodeString(msg, start, TIMESTAMP_SIZE);
    start += TIMESTAMP_SIZE;

    systemId = decodeString(msg, start, SYSTEM_ID_SIZE);
    start += SYSTEM_ID_SIZE;
  }

  /**
   * The fields end at offset 2 + 546 = 548, so the buffer must be at least that long. Null strings
   * are written as all spaces, so a message reset by init still produces a full-width record.
   */
  public int writeMessage(byte[] msg) throws MsgHandlerException {
    int offset = HEADER_LENGTH;
    
    encodeInt(msg, offset, IDENTIFIER_SIZE, getID());
    offset += IDENTIFIER_SIZE;

    encodeString(msg, offset, STATUS_TYPE_SIZE, getStatusType());
    offset += STATUS_TYPE_SIZE;

    encodeString(msg, offset, SEQNO_SIZE, getSeqNo());
    offset += SEQNO_SIZE;

    encodeString(msg, offset, DELETED_SIZE, getDeleted());
    offset += DELETED_SIZE;

    // Writes the number's decimal text into one character; a negative value writes only its minus
    // sign.
    encodeInt(msg, offset, SOME_NUMBER_SIZE, getSomeNumber());
    offset += SOME_NUMBER_SIZE;

    encodeString(msg, offset, LABEL_SIZE, getLabel());
    offset += LABEL_SIZE;

    encodeString(msg, offset, REST_SIZE, getRest());
    offset += REST_SIZE;

    encodeString(msg, offset, DEVICE_TYPE_SIZE, getDeviceType());
    offset += DEVICE_TYPE_SIZE;

    encodeInt(msg, offset, STATUS_SIZE, getStatus());
    offset += STATUS_SIZE;

    encodeString(msg, offset, SEVERITY_SIZE, getSeverity());
    offset += SEVERITY_SIZE;

    encodeString(msg, offset, DEVICE_NAME_SIZE, getDeviceName());
    offset += DEVICE_NAME_SIZE;

    encodeString(msg, offset, COMMENTARY_SIZE, getCommentary());
    offset += COMMENTARY_SIZE;

    encodeString(msg, offset, EXCHANGE_SIZE, getExchange());
    offset += EXCHANGE_SIZE;

    encodeString(msg, offset, OWNER_SIZE, getOwner());
    offset += OWNER_SIZE;

    encodeString(msg, offset, TIMESTAMP_SIZE, getTimeStamp());
    offset += TIMESTAMP_SIZE;

    encodeString(msg, offset, SYSTEM_ID_SIZE, getSystemId());
    offset += SYSTEM_ID_SIZE;

    // The id and every field; the socket adds the two-byte length prefix.
    return IDENTIFIER_SIZE + OPERATIONAL_STATUS_LENGTH;

  }

  public boolean isFilteredOut(DingoFilter filter)
  {
      // Checks the exchange first and, if it does not match, the fixed STATUS_ID as the text
      // "340", not the id field, so a decoded id that differs does not change the outcome.
      return filter.isFilteredOut("Exchange", getExchange()) ||
        filter.isMessageFilteredOut(Integer.toString(STATUS_ID));
  }
  
  /**
   * Returns every field to the state it had after construction, apart from id, so a reused
   * instance carries no values over from its last read.
   */
  public void init() {
    status = 0;
    exchange = null;
    deviceName = null;
    owner = null;
    statusType = null;
    seqNo = null;
    deleted = null;
    someNumber = 0;
    label = null;
    rest = null;
    deviceType = null;
    severity = null;
    commentary = null;
    timeStamp = null;
    systemId = null;        
  }
  
  public int getStatus() {
    return status;
  }

  public String getExchange() {
    return exchange;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getOwner() {
    return owner;
  }

  public String getStatusType() {
    return statusType;
  }

  public String getSeqNo() {
    return seqNo;
  }

  public String getDeleted() {
    return deleted;
  }

  public int getSomeNumber() {
    return someNumber;
  }

  public String getLabel() {
    return label;
  }

  public String getRest() {
    return rest;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public String getSeverity() {
    return severity;
  }

  public String getCommentary() {
    return commentary;
  }

  public String getTimeStamp() {
    return timeStamp;
  }

  public String getSystemId() {
    return systemId;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setStatusType(String statusType) {
    this.statusType = statusType;
  }

  public void setSeqNo(String seqNo) {
    this.seqNo = seqNo;
  }

  public void setDeleted(String deleted) {
    this.deleted = deleted;
  }

  public void setSomeNumber(int someNumber) {
    this.someNumber = someNumber;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setRest(String rest) {
    this.rest = rest;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  public void setCommentary(String commentary) {
    this.commentary = commentary;
  }

  public void setTimeStamp(String timeStamp) {
    this.timeStamp = timeStamp;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

}

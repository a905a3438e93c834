package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MessageSocket;
import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.dingo;
import com.peltalor.util.dingo.dingoHeader;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * The class which defines a message
 * 
 */
@dingoHeader(logName = "Price")
public abstract class Message 
{

  /**
   * Length in bytes of the prefix that writeMessage implementations skip before the first field,
   * so field offsets in a written buffer start at 2.
   */
  protected static final int HEADER_LENGTH = 2;
  public static final int CLIENT_SYNCH_ID = 201;
  public static final int CLIENT_HANDSHAKE_ID = 66;
  public static final int CLIENT_HANDSHAKE_RPY_ID = 67;
  public static final int SERVER_SYNCH_ID = 555;
  public static final int SERVER_HANDSHAKE_ID = 556;
  public static final int SERVER_HANDSHAKE_RPY_ID = 557;
  public static final int CLIENT_SUBSCRIBE_ID = 202;
  public static final int CLIENT_UNSUBSCRIBE_ID = 203;
  public static final int CLIENT_BROADCAST_SUBSCRIBE_ID = 206;
  public static final int CLIENT_BROADCAST_UNSUBSCRIBE_ID = 207;
  public static final int CLIENT_GLOBAL_SUBSCRIBE_ID = 210;
  public static final int CLIENT_GLOBAL_UNSUBSCRIBE_ID = 211;
  public static final int CLIENT_COMPOSITE_ID = 84;
  public static final int CLIENT_DEPTH_ID = 56;
  public static final int AT_BEST_PRICE_ID = 57;
  public static final int CLIENT_SETTLEMENT_ID = 85;
  public static final int CLIENT_PRICE_TYPE = 86;
  public static final int GENERIC_PRICE_ID = 800;
  public static final int PRICE_ARRAY_ID = 805;
  public static final int PRICE_BLANKING_ID = 806;
  public static final int INDICATIVE_PRICE_ID = 810;
  public static final int ORDER_DEPTH_SNAPSHOT_ID = 812;
  public static final int ORDER_DEPTH_DELTA_ID = 813;
  public static final int SPACE_BYTE = 0x20;
  public static final int LONG_DATE_SIZE = 23;
  public static final int MEDIUM_DATE_SIZE = 17;
  public static final int SHORT_DATE_SIZE = 14;
  public static final int PRICE_FMT_SIZE = 11;
  public static final int IDENTIFIER_SIZE = 4;
  public static final int UNIQUEIDENT_SIZE = 70;
  /**
   * Wire message type. Subclasses set it in the constructor, and readMessage may overwrite it with
   * the value decoded from the buffer.
   */
  protected int id;
  public static final int VARIABLE_DEPTH_ID = 65;
  public static final int STATUS_ID = 340;
  public static final int EXCHANGE_MESSAGE = 345;

  public static final int PRICE_TYPE_BID = 0;

  public static final int PRICE_TYPE_ASK = 1;

  public static final int PRICE_TYPE_LAST = 2;

  public static final int PRICE_TYPE_DAILY_HI = 3;

  public static final int PRICE_TYPE_DAILY_LO = 4;

  public static final int PRICE_TYPE_OPEN = 5;

  public static final int PRICE_TYPE_CLOSE = 6;

  public static final int PRICE_TYPE_IND_VOL = 7;

  /**
   * Shares the value 7 with PRICE_TYPE_IND_VOL, so a switch on price type cannot list both as
   * separate cases.
   */
  public static final int PRICE_TYPE_PATS_SETTLEMENT_PRICE = 7;
  
  public static final int PRICE_TYPE_REFERENCE_PRICE = 8;

  public static final int PRICE_TYPE_NARIYUKI = 9;

  public static final int PRICE_TYPE_BID_QTY = 10;

  public static final int PRICE_TYPE_ASK_QTY = 11;

  public static final int PRICE_TYPE_TOTAL_TRADE_QTY = 12;

  public static final int PRICE_TYPE_LAST_QTY = 13;

  public static final int PRICE_TYPE_IMPLIED_BID = 14;

  public static final int PRICE_TYPE_IMPLIED_BID_QTY = 15;

  public static final int PRICE_TYPE_IMPLIED_ASK = 16;

  public static final int PRICE_TYPE_IMPLIED_ASK_QTY = 17;

  public static final int PRICE_TYPE_RFQ_VOLUME = 18;

  public static final int PRICE_TYPE_MARKET_STATUS = 19;

  public static final int PRICE_TYPE_LIMIT_UPPER = 21;

  public static final int PRICE_TYPE_LIMIT_LOWER = 22;

  public static final int PRICE_TYPE_TICK_DISTANCE = 23;

  public static final int PRICE_TYPE_YESTERDAYS_SETTLEMENT = 24;
  public static final int PRICE_TYPE_TODAYS_SETTLEMENT = 25;

  public static final int PRICE_TYPE_INT_MINUTE_MARKET = 31;

  public static final int PRICE_TYPE_FINAL_MINUTE_MARKET = 32;

  public static final int PRICE_TYPE_EFP_TRADE_VOLUME = 33;

  public static final int PRICE_TYPE_EFS_TRADE_VOLUME = 34;

  public static final int PRICE_TYPE_BLOCK_TRADE_VOLUME = 35;

  public static final int PRICE_TYPE_EFP_CUMULATIVE_VOLUME = 36;

  public static final int PRICE_TYPE_EFS_CUMULATIVE_VOLUME = 37;

  public static final int PRICE_TYPE_BLOCK_CUMULATIVE_VOLUME = 38;

  public static final int PRICE_TYPE_ABOVE = 40;

  public static final int PRICE_TYPE_BELOW = 41;

  public static final int PRICE_TYPE_NARIYUKI_VOLUME = 42;

  public static final int PRICE_TYPE_OPEN_INTEREST = 43;

  public static final int PRICE_TYPE_SESSION_WEIGHTED_AVG_PRICE = 44;

  public static final int PRICE_TYPE_PREV_SESSION_WEIGHTED_AVG_PRICE = 45;

  public static final int PRICE_TYPE_DAILY_WEIGHTED_AVG_PRICE = 46;

  public static final int PRICE_TYPE_PREV_DAY_WEIGHTED_AVG_PRICE = 47;

  public static final int PRICE_TYPE_FIXING_PRICE = 48;
  public static final int PRICE_TYPE_FIXING_VOLUME = 49;

  private static final Logger LOGGER = Logger.getLogger(Message.class);
  
  /**
   * Set by callers through setReceivedTime. Nothing in this class fills it, so it stays 0 until
   * set.
   */
  private long receivedTime;
  
  protected DingoLogHeader logHeader;
  
  protected byte[] data;
  
  protected int len;
  
  /**
   * Constructor
   * 
   * @param idMsg the message id
   */
  public Message(int idMsg) {
    this.id = idMsg;
  }

  
  /**
   * Resets the message fields to their initial values
   */
  public abstract void init();
  
  /**
   * Read message data from a buffer
   * 
   * @param msg the message data
   * @throws MsgHandlerException if there is any problem reading the message
   */
  public abstract void readMessage(byte[] msg) throws MsgHandlerException;

  /**
   * 
   * Get a description of the instrument this message relates to
   */
  public String getInstrumentDescription() {
      // Base default. Subclasses that relate to an instrument override this; callers must handle
      // null.
      return null;
  }
  
  /**
   * Get the received time
   * 
   * @return the received time
   */
  public long getReceivedTime() {
    return receivedTime;
  }
  
  /**
   * Set the received time on the message
   * 
   * @param receivedTime the received time
   */
  public void setReceivedTime(long receivedTime) {
    this.receivedTime = receivedTime;
  }
  
  /**
   * Writes the message to the passed buffer
   * 
   * @param msg the buffer
   * @return the length of the data written
   * @throws MsgHandlerException if there is any problem writing the message
   */
  public abstract int writeMessage(byte[] msg) throws MsgHandlerException;

  /**
   * Checks whether this message should be filtered out
   * 
   * @param filter the dingo filter
   * @return true if the message should be filtered out
   */
  public abstract boolean isFilteredOut(DingoFilter filter);
  
  /**
   * Decodes a string from limited message
   * 
   * @param msg the array to decode
   * @param start start point in array
   * @param len the length to the end of the string
   * @return the decoded string
   */
  protected String decodeString(byte[] msg, int start, int len) {
    // Uses the platform default charset and strips the space padding that encodeString adds. A
    // field of only spaces decodes to "".
    String s = new String(msg, start, len);
    return s.trim();
  }

  /**
   * Decodes a boolean from limited message
   * 
   * @param msg the array to decode
   * @param start start point in array
   * @param len the length to the end of the boolean
   * @return the decoded boolean
   */
  protected boolean decodeBoolean(byte[] msg, int start, int len) {
    // No trim is done, so only a field that is exactly "Y" or "y" gives true. For example, "Y "
    // with len 2 gives false.
    String s = new String(msg, start, len);
    return s.equalsIgnoreCase("Y");
  }
  
  /**
   * Decodes an integer from limited message
   * 
   * @param msg the array to decode
   * @param start start point in array
   * @param len the length to the end of the integer
   * @return the decoded integer
   */
  protected int decodeInt(byte[] msg, int start, int len) {
    int ret = 0;
    String str = new String(msg, start, len);
    
    if (str.length() != 0) {
      try {
        // A leading upper-case letter is dropped before parsing. For example, "A123" decodes to
        // 123.
        if ((str.charAt(0) >= 'A') && (str.charAt(0) <= 'Z'))
          str = str.substring(1);
        // A blank, padded-only or non-numeric field throws NumberFormatException here and decodes
        // to 0, so 0 cannot be told apart from a bad value.
        ret = Integer.parseInt(str.trim());  
      } catch (NumberFormatException err) {
        ret = 0;
      }
    }

    return ret;
  }
  
  /**
   * Decodes a double from limited message
   * 
   * @param msg the array to decode
   * @param start start point in array
   * @param len the length to the end of the string
   * @return the decoded double
   */
  protected double decodeDouble(byte[] msg, int start, int len) {
    double ret = 0.0;
    String str = new String(msg, start, len);
    
    if (str.length() != 0) {
      try {
        // As with decodeInt, blank or bad text decodes to 0.0 rather than failing.
        ret = Double.parseDouble(str.trim());
      } catch (NumberFormatException err) {
        ret = 0.0;
      }
    }

    return ret;
  }
  
  /**
   * Decodes a date from limited message
   * 
   * @param msg the array to decode
   * @param start start point in array
   * @param len the length to the end of the string
   * @return the date
   */
  protected Date decodeDate(byte[] msg, int start, int len ) {
      return decodeDate(msg, start, len, true);
  }  
  
  /**
   * Decodes a date from limited message
   * 
   * @param msg the array to decode
   * @param start start point in array
   * @param len the length to the end of the string
   * @param create whether to return the current time when the date cannot be parsed
   * @return the date, or null if it cannot be parsed and create is false
   */
  protected Date decodeDate(byte[] msg, int start, int len, boolean create) {
    Calendar cal = null;
    try {
        // The field length picks the layout. Over 22 is "yyyy-MM-dd HH:mm:ss" with separators at
        // offsets 4, 7, 10, 13 and 16.
        if (len > 22)
            cal = new GregorianCalendar(getInt(msg, start, 4), getInt(msg, start+5, 2) - 1, getInt(msg, start+8, 2),
                    getInt(msg, start+11, 2), getInt(msg, start+14, 2), getInt(msg, start+17, 2));
        else if (len >= 17) {
            // Lengths 17 to 22 are compact digits "yyyyMMddHHmmssSSS", with milliseconds at offset
            // 14. Calendar months are zero-based, hence the minus 1 on the month.
            cal = new GregorianCalendar(getInt(msg, start, 4), getInt(msg, start+4, 2) - 1, getInt(msg, start+6, 2),
                    getInt(msg, start+8, 2), getInt(msg, start+10, 2), getInt(msg, start+12, 2));
            // The other layouts keep the milliseconds a new GregorianCalendar gets from the
            // current time, because only this branch sets them.
            cal.set(Calendar.MILLISECOND, getInt(msg, start+14, 3));            
        }
        else if (len >= 14)
            cal = new GregorianCalendar(getInt(msg, start, 4), getInt(msg, start+4, 2) - 1, getInt(msg, start+6, 2),
                    getInt(msg, start+8, 2), getInt(msg, start+10, 2), getInt(msg, start+12, 2));
        else if (len >= 12)
            cal = new GregorianCalendar(getInt(msg, start, 4), getInt(msg, start+4, 2) - 1, getInt(msg, start+6, 2),
                    getInt(msg, start+8, 2), getInt(msg, start+10, 2), 0);
        else {
            // couldn't parse this one!
            byte[] dateBytes = Arrays.copyOfRange(msg, start, start + len);
            // The raw bytes are only used for the log message. A blank field is expected and is
            // not logged.
            String data = new String(dateBytes);
            if ( ! data.trim().isEmpty() ) {
                LOGGER.info("Unparsable date: " + data);
            }
            // When create is true, an unreadable date becomes the current time, so callers never
            // get null.
            if ( create ) {
                cal = Calendar.getInstance();
            }
        }
    } catch (NumberFormatException e) {
        // Couldn't parse this one either!
        byte[] dateBytes = Arrays.copyOfRange(msg, start, start + len);
        String data = new String(dateBytes);
        if ( ! data.trim().isEmpty() ) {
            LOGGER.info("Unparsable date: " + data);
        }
        if ( create ) {
            cal = Calendar.getInstance();
        }
    }
    // Null only when parsing failed and create is false.
    return cal != null ? cal.getTime() : null;
  }

  private int getInt(byte[] msg, int start, int len) {
      // Fails on any non-digit, including spaces. This makes decodeDate fall into its
      // NumberFormatException branch.
      return Integer.parseInt(new String(msg, start, len));
  }
  
  /**
   * Encodes a string into a message
   * 
   * @param msg the buffer to place the value in
   * @param start the start position
   * @param len the length of the string
   * @param data the string to place
   */
  protected void encodeString(byte[] msg, int start, int len, String data) {
    // Fixed-width field: text longer than len is cut to len bytes, and shorter text is
    // right-padded with spaces. For example, "AB" with len 5 gives "AB   ". Null gives all spaces.
    int leftToFill = len;
    if (data != null) {
      byte[] d = data.getBytes();
      int lenToTx = d.length;
      if (len < d.length)
        lenToTx = len;
      System.arraycopy(d, 0, msg, start, lenToTx);
      leftToFill = leftToFill - d.length;
    }
    // When the text filled or overflowed the field, leftToFill is 0 or less, so the start index is
    // at least len and no padding is written.
    for (int i = (len - leftToFill); i < len; i ++)
      msg[i+start] = SPACE_BYTE;
  }
  
  /**
   * Encodes an int into a message
   * 
   * @param msg the buffer to place the value in
   * @param start the start position
   * @param len the length of the string
   * @param data the integer
   */
  protected void encodeInt(byte[] msg, int start, int len, int data) {
    String s = Integer.toString(data);
    // Left-aligned and space-padded, not zero-padded. Digits beyond len are cut from the right, so
    // 12 with len 1 gives "1".
    encodeString(msg, start, len, s);
  }
  
  /**
   * Encodes a boolean into a message
   * 
   * @param msg the buffer to place the value in
   * @param start the start position
   * @param len the length of the string
   * @param data the boolean
   */
  protected void encodeBoolean(byte[] msg, int start, int len, boolean data) {
    String s = "N";
    if (data)
      s = "Y";
    encodeString(msg, start, len, s);    
  }
  
  /**
   * Encodes a double into a message
   * 
   * @param msg the buffer to place the value in
   * @param start the start position
   * @param len the length of the string
   * @param data the double
   */
  protected void encodeDouble(byte[] msg, int start, int len, double data) {
    // Double.toString may give exponent form, such as "1.0E7". This is cut to len like any string.
    String s = Double.toString(data);
    encodeString(msg, start, len, s);    
  }
  
  /**
   * Writes an integer zero-padded into a fixed length character buffer
   * 
   * @param msg the buffer to place the value in
   * @param start the start position
   * @param maxlen the length of the buffer
   * @param val the value to place
   */
    protected void byteItoAZeroPad(char[] msg, int start, int maxlen, int val)
    {
        int curVal;
        // Digits are written right to left into exactly maxlen slots. Leading slots become '0',
        // and higher digits that do not fit are dropped. For example, 7 with maxlen 2 gives "07".
        maxlen--;
        int curpos = start + maxlen;
        boolean bCont = true;
        
        while (bCont)
        {
            curVal = val % 10;
            msg[curpos] = (char) (curVal + '0');
            curpos--;
            val = val / 10;
            if (curpos < start)
            {
                bCont = false;
            }
        }        
    }

  /**
   * Encodes a date into a message
   * 
   * @param msg the buffer to place the value in
   * @param start the start position
   * @param len the length of the string
   * @param data the date, or null for the current time
   */
    protected void encodeDate(byte[] msg, int start, int len, Date data)
    {
        if (data == null)
        {
            data = new Date();
        }
        // Fields come from the default time zone.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(data);
        
        StringBuilder theDate = new StringBuilder(35);
        char[] numfmt = new char[5];
        
        // Over 22 bytes: "yyyy-MM-dd HH:mm:ss" (19 chars) followed by ":0" and spaces, 32 chars in
        // all. len must not exceed 32, or the arraycopy below throws.
        if (len > 22)
        {
            byteItoAZeroPad(numfmt, 0, 4, cal.get(Calendar.YEAR));
            theDate.append(numfmt, 0, 4);
            theDate.append('-');
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.MONTH)+1);
            theDate.append(numfmt, 0, 2);
            theDate.append('-');
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.DAY_OF_MONTH));
            theDate.append(numfmt, 0, 2);
            theDate.append(' ');
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.HOUR_OF_DAY));
            theDate.append(numfmt, 0, 2);
            theDate.append(':');
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.MINUTE));
            theDate.append(numfmt, 0, 2);
            theDate.append(':');
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.SECOND));
            theDate.append(numfmt, 0, 2);
            theDate.append(":0           ");
        }
        else if (len >= 14)
        { 
            byteItoAZeroPad(numfmt, 0, 4, cal.get(Calendar.YEAR));
            theDate.append(numfmt, 0, 4);
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.MONTH)+1);
            theDate.append(numfmt, 0, 2);
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.DAY_OF_MONTH));
            theDate.append(numfmt, 0, 2);
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.HOUR_OF_DAY));
            theDate.append(numfmt, 0, 2);
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.MINUTE));
            theDate.append(numfmt, 0, 2);
            byteItoAZeroPad(numfmt, 0, 2, cal.get(Calendar.SECOND));
            theDate.append(numfmt, 0, 2);
            if (len >= 17)
            {
                byteItoAZeroPad(numfmt, 0, 3, cal.get(Calendar.MILLISECOND));
                theDate.append(numfmt, 0, 3);
            }
            while (theDate.length() < len)
                theDate.append(' ');
        }

        // Copy the generated value into the msg
        String s = theDate.toString();
        // Copies exactly len bytes from the built text. Below 14 the text is empty, so only len 0
        // succeeds.
        System.arraycopy(s.getBytes(), 0, msg, start, len);
    }  
  
  /**
   * Gets the message id
   * 
   * @return the id
   */
  @dingo(viewOnly=true)
  public int getID() {
    return id;
  }

  /**
   * Sets the message id
   * 
   * @param id the id
   */
  public void setID(int id) {
    this.id = id;
  }

  /**
   * Indicates whether messages of this type should be compressed in the queue
   * @return true if the message should be compressed
   */
  public boolean shouldCompress() {
      // Default is true. Subclasses override to false when every instance must reach the queue.
      return true;
  }
  
  /**
   * Gets the dingo log header information for the message
   * 
   * @return the log header
   */
  @dingo(suppress=true)
  public DingoLogHeader getLogHeader() {
    return logHeader;
  }
  
  /**
   * Sets the dingo log header information for the message
   * 
   * @param logHeader the log header
   */
  public void setLogHeader(DingoLogHeader logHeader) {
    this.logHeader = logHeader;
  }
  
  /**
   * Creates a duplicate of this message
   * 
   * @param theSock the socket which is associated with this message.
   * @return the copy, or null if it could not be made
   */
  public Message copy(MessageSocket theSock) {

      try {
          // The socket does the copying. A MsgHandlerException is swallowed, so callers must check
          // for null.
          return theSock.copyMessage(this);
      } catch (MsgHandlerException e) {
          // The copy failed; null is returned below.
      }

      return null;

  }
  
  /**
   * Set the length of the message 
   * @param len the length
   */
  public void setLength(int len)
  {
      // Only stores the value. Nothing in this class reads len.
      this.len = len;
  }
}

package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.SubMessage;
import com.peltalor.util.dingo.DingoFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This object represents the STAS Order Depth Snapshot message (#812).
 */
public class OrderDepthMessage
extends Message
{
  // field tags
  public static final String POSITION = "Pos";
  public static final String ORDER_VOLUME = "Vol";
  public static final String FIRM_ID = "Fid";
  public static final String BUY_SELL = "BS";
  public static final String PRICE = "Pr";
  public static final String TOTAL_VOLUME = "AgV";
  public static final String ACTION = "Act";
  public static final String START_FIELD_GROUP = "<SG";
  public static final String END_FIELD_GROUP = "EG>";

  // special values...
  // buy or sell
  public static final String BUY_VALUE = "1";
  public static final String SELL_VALUE = "2";

  // actions
  public static final String UPDATE_ACTION = "0";
  public static final String REMOVE_ACTION = "1";
  public static final String INCREMENT_ACTION = "2";
  public static final String ADD_ACTION = "3";

  private static final Logger logger =
      Logger.getLogger(OrderDepthMessage.class);


  private byte[] originalMessage = null;
  private SubMessage currentSubMessage = null;
  private Map<String, String> values = new HashMap<String, String>();
  private List<SubMessage> subMessages = new ArrayList<SubMessage>();

  /**
   * Constructs new OrderDepthMessage.
   */
  public OrderDepthMessage()
  {
    super(ORDER_DEPTH_SNAPSHOT_ID);
  }

  /**
   * Read Message bytes into an object.
   *
   * @param buf the byte array holding the tag=value fields.
   */
  public void readMessage(byte[] buf)
      throws MsgHandlerException
  {
    // Fields are separated by byte 1; every non-empty field is consumed, whatever its length.
    int start = 0;
    String temp, tag, value;
    int equ;
    // The loop runs to i == len inclusive, so buf must hold at least len + 1 bytes, where len
    // comes from Message.
    for (int i = 0; i <= len; i++)
    {
      if ((buf[i] == 1) && (i > start))
      {
        temp = new String(buf, start, i - start);
        if (temp.length() > 0)
        {
          // A field with no '=' becomes a tag with an empty value; a leading '=' also lands here,
          // since equ must be above zero.
          equ = temp.indexOf('=');
          if (equ > 0)
          {
            tag = temp.substring(0, equ);
            value = temp.substring(equ + 1, temp.length());
          } else
          {
            tag = temp;
            value = "";
          }
          setValue(tag, value);
          start = i + 1;
        }
      }
    }
    // Keeps a copy of the first len bytes so writeMessage can echo the message unchanged instead
    // of re-encoding the parsed fields.
    originalMessage = Arrays.copyOf(buf, len);
  }


  /**
   * Write Message bytes from an object.
   *
   * @param buf    the byte array to put data in.
   * @return       the number of bytes written.
   */
  public int writeMessage(byte[] buf)
      throws MsgHandlerException
  {
    // Copies the stored bytes as they are; originalMessage must have been set by readMessage since
    // the last init, and buf must hold len bytes.
    for (int i = 0; i < len; i++)
    {
      buf[i] = originalMessage[i];
    }
    return len;    
  }

  public boolean isFilteredOut(DingoFilter filter)
  {
    return (filter.isFilteredOut("Exchange", this.getValue("Ex"))
            || filter.isFilteredOut("Commodity", this.getValue("C"))
            || filter.isFilteredOut("Contract", this.getValue("CD"))
            || filter.isMessageFilteredOut("812"));
 }

  /**
   * Clears all parsed state so one instance can be reused for the next message.
   */
  public void init()
  {
    originalMessage = null;
    currentSubMessage = null;
    values.clear();
    subMessages.clear();
  }

  /**
   * Get order depth snapshot message as string.
   * @return this order depth snapshot message as a string.
   */
  public String getOriginalMessage()
  {
    String originalMsg = new String(originalMessage);
    return originalMsg;
  }

  /**
   * Returns the live list, not a copy; later readMessage or init calls change what the caller
   * holds.
   */
  public List<SubMessage> getSubMesages()
  {
    return subMessages;
  }


  /**
   * Get instrument's description.
   *
   * In other words Exchange/Commodity/ContractName
   * @return Instrument's description.
   */
  public String getContractName()
  {
    // A missing field is joined as the text "null", e.g. "null/C/null".
    String date = getValue(CONTRACT_DATE);
    String exchange = getValue(EXCHANGE);
    String commodity = getValue(COMMODITY);
    return exchange + "/" + commodity + "/" + date;
  }

  /**
   * Get instrument's description.
   *
   * In other words Exchange/Commodity/ContractName
   * @return Instrument's description.
   */
  public String getInstrumentDescription()
  {
    return getContractName();
  }


  private static final String EXCHANGE = "Ex";
  private static final String COMMODITY = "C";
  private static final String CONTRACT_DATE = "CD";


  /**
   * Return value for the specified key.
   * @param key Key of the value to return.
   * @return Value for specified key.
   */
  private String getValue(String key)
  {
      return values.get(key);
  }


  /**
   * Set value from its parsed parts.
   * @param key Key to use.
   * @param value Value to use.
   */
  private void setValue(String key, String value)
  {
      if (currentSubMessage != null)
      {
        currentSubMessage.setValue(key, value);
        if (currentSubMessage.isCompleted()) {
            currentSubMessage = null;
        }
      }
      else
      {
        if (key.equals(START_FIELD_GROUP))
        {
            // The "<SG" value is parsed as an int; a non-numeric value throws
            // NumberFormatException out of readMessage.
            currentSubMessage =
                new SubMessage(new StasMessage(), Integer.parseInt(value));
            subMessages.add(currentSubMessage);
        }
        else if (key.equals(END_FIELD_GROUP))
        {
            // An end-of-group tag with no open group is only logged; parsing goes on with the
            // following fields.
            logger.error("Order Depth Snapshot Message is out of synch");
        }
        else if (value == null) {
            // readMessage never passes null, so this branch is reached only if another caller
            // passes null.
            values.remove(key);
        } else {
            values.put(key, value);
        }
      }
  }

  private static final byte TAG_VALUE_DELIMITER = 01;
  private static final char TAG_VALUE_SEPARATOR_STRING = '=';

}

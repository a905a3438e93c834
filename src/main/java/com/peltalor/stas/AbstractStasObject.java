package com.peltalor.stas;

import com.peltalor.util.GUID;
import com.peltalor.util.TimeZoneConverter;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;
import com.peltalor.util.dingo.dingoHeader;

import java.awt.Color;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Abstract Base class that provides utility methods to access the STAS message
 * object.
 */
@dingoHeader(logName = "STAS")
public abstract class AbstractStasObject implements StasObject {

    /**
     * Backing message; stays null until a setter, send, or sub-object call triggers create(), so
     * getters must tolerate null.
     */
    private StasMessage message;
    protected String destination;
    private String messageId;

    private static final Logger logger = Logger.getLogger(AbstractStasObject.class);

    private static final Locale LOCALE = Locale.ENGLISH;

    private static final String DATE_TIME_FORMAT_STRING = "yyyyMMddHHmmss";

    private static final String DATE_ONLY_FORMAT_STRING = "yyyyMMdd";
    private static final String TIME_ONLY_FORMAT_STRING = "HHmmss";

    /**
     * Each formatter is kept per thread because NumberFormat and SimpleDateFormat hold mutable
     * parse state and are not safe to share across threads.
     */
    private static final ThreadLocal<NumberFormat> INT_FORMAT =
                    new ThreadLocal<NumberFormat>() {
                        @Override
                        protected synchronized NumberFormat initialValue() {
                            return NumberFormat.getIntegerInstance(LOCALE);
                        }
                    };

    private static final ThreadLocal<DateFormat> DATE_AND_TIME_FORMAT =
                    new ThreadLocal<DateFormat>() {
                        @Override
                        protected synchronized DateFormat initialValue() {
                            return new SimpleDateFormat(DATE_TIME_FORMAT_STRING);
                        }
                    };
    private static final ThreadLocal<DateFormat> UTC_DATE_AND_TIME_FORMAT =
                    new ThreadLocal<DateFormat>() {
                        @Override
                        protected synchronized DateFormat initialValue() {
                            SimpleDateFormat utcDateFormat =
                                            new SimpleDateFormat(DATE_TIME_FORMAT_STRING);
                            utcDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                            return utcDateFormat;
                        }
                    };

    private static final ThreadLocal<DateFormat> DATE_ONLY_FORMAT =
                    new ThreadLocal<DateFormat>() {
                        @Override
                        protected synchronized DateFormat initialValue() {
                            return new SimpleDateFormat(DATE_ONLY_FORMAT_STRING);
                        }
                    };

    private static final ThreadLocal<DateFormat> TIME_ONLY_FORMAT =
                    new ThreadLocal<DateFormat>() {
                        @Override
                        protected synchronized DateFormat initialValue() {
                            return new SimpleDateFormat(TIME_ONLY_FORMAT_STRING);
                        }
                    };

    /**
     * Converts dates to the time zone of an exchange
     */
    private TimeZoneConverter timeZoneConverter = TimeZoneConverter.getTimeZoneConverter();

    /**
     * Per-thread scratch buffer for getMessageString; every call on a thread reuses the same 20000
     * bytes, so the returned String must be built before the next call overwrites it.
     */
    private static ThreadLocal<byte[]> buffer = new ThreadLocal<byte[]>() {
        @Override
        protected synchronized byte[] initialValue() {
            return new byte[20000];
        }
    };

    /**
     * English locale fixes the decimal point as '.', matching Double.parseDouble on the read side.
     */
    private static ThreadLocal<NumberFormat> NUMBER_FORMAT =
                    new ThreadLocal<NumberFormat>() {
                        @Override
                        protected synchronized NumberFormat initialValue() {
                            NumberFormat nf = DecimalFormat.getNumberInstance(Locale.ENGLISH);
                            nf.setGroupingUsed(false);
                            nf.setMaximumFractionDigits(10);

                            return nf;
                        }
                    };

    /**
     * Constructs the STASObject
     *
     * @param id The message id
     */
    public AbstractStasObject(String id) {
        messageId = id;
    }

    /**
     * Gets the Message Id
     *
     * @return The message id
     */
    public String getMessageId() {
        return messageId;
    }

    public String getSTASMessageId() {
        return getValue("Msg");
    }

    /**
     * Sets the message
     *
     * @param message The message to set
     * @param messageHandler The handler used to resolve the destination, may be null
     */
    @Override
    public void setValues(StasMessage message, MessageHandler messageHandler) {
        this.message = message;
        if (messageHandler != null) {
            setDestination(messageHandler);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public String getDestination() {
        return destination;
    }

    /**
     * Gets an Guid object used by STAS.
     *
     * @param key The message key to use to retrieve the Guid
     * @return The Guid or null
     */
    protected GUID getGuid(String key) {
        GUID result = null;
        String value = getValue(key);
        if (value != null) {
            result = GUID.fromString(value);
        }

        return result;
    }

    /**
     * Sets the Guid on the message
     *
     * @param key The message key
     * @param guid The Guid to set the message to
     */
    protected void setGuid(String key, GUID guid) {
        if (guid != null) {
            setValue(key, guid.toString());
        }
    }

    protected int getGuidCount(String key) {
        // Throws NumberFormatException when the key is absent, since parseInt rejects null.
        return Integer.parseInt(getValue(key));
    }

    protected void setGuidCount(String key, int count) {
        setValue(key, "" + count);
    }
    /**
     * Gets a list of Guid objects used by STAS.
     *
     * @param key The message key to use to retrieve the Guids
     * @return The Guids, empty if there is no value
     */
    protected List<GUID> getGuids(String key) {
        List<GUID> result = new ArrayList<GUID>();

        String value = getValue(key);
        if (value != null) {
            // Splitting drops trailing empty tokens, so "a,b," gives two GUIDs; an empty token in
            // the middle still reaches GUID.fromString.
            String[] tokens = value.split(",");
            for (String token : tokens) {
                result.add(GUID.fromString(token));
            }
        }

        return result;
    }

    /**
     * Sets a list of Guids on the message
     *
     * @param key The message key
     * @param guids The Guids to set the message to
     */
    protected void setGuids(String key, List<GUID> guids) {
        StringBuilder builder = new StringBuilder();
        for (GUID guid : guids) {
            builder.append(guid).append(",");
        }

        // Drops the trailing comma; an empty list leaves the builder empty.
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }

        setValue(key, builder.toString());
    }

    /**
     * Gets a value from the message
     *
     * @param key The key to use to look up the message value
     * @return The value or null
     */
    protected String getValue(String key) {
        if (message == null) {
            return null;
        }
        return message.getValue(key);
    }

    /**
     * Sets a value on the message using the supplied key
     *
     * @param key The key
     * @param value The value to set on the message
     */
    protected void setValue(String key, String value) {
        // Writing to an object with no message creates one, so setters never fail on a fresh
        // object.
        if (message == null) {
            create();
        }
        // A null value removes the key rather than storing an empty entry.
        if (value != null) {
            message.setValue(key, value);
        } else {
            message.removeValue(key);
        }
    }

    /**
     * Gets the risk session id from the message. If the value is not present on the
     * message, the default is returned.
     *
     * @param defaultValue The default value
     * @return The value or the default
     */
    public String getRiskSessionId(String defaultValue) {
        String value = getValue("SessID");
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public void setRiskSessionId(String riskSessionId) {
        setValue("SessID", riskSessionId);
    }

    /**
     * Disposes internal resources
     */
    public void dispose() {
        // Throws if no message was ever created; afterwards getters return null and setters create
        // a fresh message.
        message.dispose();
        message = null;
    }

    /**
     * Gets a long value from the message. Formats in base 16 (Hex)
     *
     * @param key The key
     * @param defaultValue The value to return if the key is not found
     * @return The value or the defaultValue if the key is not found
     */
    protected long getHexValue(String key, long defaultValue) {
        String value = getValue(key);
        try {
            if (value == null) {
                return defaultValue;
            }
            // Parses base 16 text as written by setHexValue; values above 7FFFFFFFFFFFFFFF exceed
            // Long.parseLong and fall back to the default.
            return Long.parseLong(value, 16);
        } catch (NumberFormatException ex) {
            logger.error("Error parsing integer " + key + " = " + value + " for " + getDestination());
            return defaultValue;
        }
    }

    /**
     * Gets a long value from the message
     *
     * @param key The key
     * @param defaultValue The value to return if the key is not found
     * @return The value or the defaultValue if the key is not found
     */
    protected long getLongValue(String key, long defaultValue) {
        String value = getValue(key);
        try {
            if (value == null) {
                return defaultValue;
            }
            // NumberFormat.parse reads only a leading number and ignores trailing text, so "12abc"
            // yields 12 and only input with no leading digits raises ParseException.
            Number n = INT_FORMAT.get().parse(value);
            return n.longValue();
        } catch (NumberFormatException ex) {
            logger.error("Error parsing integer " + key + " = " + value + " for " + getDestination());
            return defaultValue;
        } catch (ParseException e) {
            logger.error("Error parsing integer " + key + " = " + value + " for " + getDestination());
            return defaultValue;
        }
    }

    /**
     * Gets a int value from the message
     *
     * @param key The key
     * @param defaultValue The value to return if the key is not found
     * @return The value or the defaultValue if the key is not found
     */
    protected int getIntValue(String key, int defaultValue) {
        String value = getValue(key);
        try {
            // Blank or whitespace-only values fall back to the default here, unlike getLongValue
            // which treats them as a parse error and logs.
            if (value == null || value.trim().length() <= 0) {
                return defaultValue;
            }
            Number n = INT_FORMAT.get().parse(value);
            // intValue truncates silently: a value beyond int range wraps instead of failing.
            return n.intValue();
        } catch (NumberFormatException ex) {
            logger.error("Error parsing integer " + key + " = '" + value + "' for " + getDestination() + " using " + defaultValue);
            return defaultValue;
        } catch (ParseException e) {
            logger.error("Error parsing integer " + key + " = '" + value + "' for " + getDestination() + " using " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Set a long value on the message.
     *
     * The value is converted into a string
     *
     * @param key The key for the value
     * @param value The long value to set it to
     */
    protected void setLongValue(String key, long value) {
        String svalue = Long.toString(value);
        setValue(key, svalue);
    }

    /**
     * Set an int value on the message.
     *
     * The value is converted into a string
     *
     * @param key The key for the value
     * @param value The integer value to set it to
     */
    protected void setIntValue(String key, int value) {
        String svalue = Integer.toString(value);
        setValue(key, svalue);
    }

    /**
     * Sets a boolean value on the messasge
     *
     * @param key The key
     * @param value The value to set on the message
     */
    protected void setYesNoValue(String key, boolean value) {
        setValue(key, value ? "Y" : "N");
    }

    /**
     * Gets a boolean value from the message
     *
     * @param key The key name
     * @return true if the value starts with Y, false otherwise
     * or if there is no value
     */
    public boolean getYesNoValue(String key) {
        String value = getValue(key);
        // Any value starting with Y or y counts as true, e.g. "Yes"; absent or other values are
        // false.
        return value != null && value.length() >= 1 && value.toUpperCase().startsWith("Y");
    }

    /**
     * Returns a boolean based on the value for the key supplied.  If no value present then default is "Y"
     *
     * @param key The key name
     */
    public boolean getYesNoValueWithDefaultYes(String key) {
        String value = getValue(key);
        // Only a missing or blank value gives true; any non-blank value not starting with Y is
        // false.
        if (value != null && value.trim().length() >= 1) {
            return value.toUpperCase().startsWith("Y");
        } else {
            return true;
        }
    }

    /**
     * Gets a double value
     *
     * @param key The key for the value
     * @param defaultValue The default value (if not found)
     * @return The double value
     */
    protected double getDoubleValue(String key, double defaultValue) {
        String value = getValue(key);
        try {
            if (value == null) {
                return defaultValue;
            }
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            logger.error("Error parsing double " + key + " = " + value + " for " + getDestination());
            return defaultValue;
        }
    }

    /**
     * Sets a double value for the key supplied
     *
     * @param key The key
     * @param value The double value
     */
    protected void setDoubleValue(String key, double value) {
        // Grouping is off and up to 10 fraction digits are kept, so 1234.5 is written as "1234.5"
        // with no comma and parses back with Double.parseDouble.
        String svalue = NUMBER_FORMAT.get().format(value);
        setValue(key, svalue);
    }

    /**
     * Caches parsed dates by their text; putIfAbsent keeps the first entry when two threads parse
     * the same string at once, and both results are equal dates.
     */
    private static Date getFromMap(String str, ConcurrentMap<String, Date> map, DateFormat formatter)
                    throws ParseException {
        Date d = map.get(str);
        if (d == null) {
            d = formatter.parse(str);
            map.putIfAbsent(str, d);
        }

        return d;
    }

    /**
     * Gets a Date value
     *
     * @param key The key
     * @return The date or null
     */
    protected Date getDateValue(String key) {
        String value = getValue(key);
        try {
            if (value == null) {
                return null;
            }

            // Check for date and time formats
            if (value.length() > DATE_ONLY_FORMAT_STRING.length()) {
                value = value.substring(0, DATE_ONLY_FORMAT_STRING.length());
            }

            return DATE_ONLY_FORMAT.get().parse(value);
        } catch (ParseException e) {
            logger.error("Error parsing date " + key + " = " + value + " for " + getDestination(), e);
            return null;
        }
    }

    protected Date getTimeOrDate(String key, boolean isUTC) {
        String value = getValue(key);
        if (value == null) {
            return null;
        }

        // Check for date and time formats
        if (value.length() == DATE_TIME_FORMAT_STRING.length()) {
            return getDateAndTimeValue(key, isUTC);
        } else if (value.length() == DATE_ONLY_FORMAT_STRING.length()) {
            return getDateValue(key);
        } else {
            return null;
        }
    }

    protected Date getDateAndTimeValue(String key, boolean isUTC) {
        String value = getValue(key);
        try {

            if (value == null) {
                return null;
            }

            // Without isUTC the digits are read in the JVM default time zone, so the same string
            // maps to different instants on hosts with different zones.
            return isUTC ? UTC_DATE_AND_TIME_FORMAT.get().parse(value) :
                            DATE_AND_TIME_FORMAT.get().parse(value);
        } catch (NumberFormatException e) {
            logger.error("Error parsing date " + key + " = " + value + " for " + getDestination(), e);
            return null;
        } catch (ParseException e) {
            logger.error("Error parsing date " + key + " = " + value + " for " + getDestination(), e);
            return null;
        }
    }

    protected Date getDateAndTimeValue(String dateKey, String timeKey) {
        String d = getValue(dateKey);
        String t = getValue(timeKey);

        if (d == null || t == null) {
            return null;
        }

        try {
            // Date and time strings are concatenated, e.g. "20240105" + "093000", so each part
            // must have exactly its fixed width or the fields shift.
            return DATE_AND_TIME_FORMAT.get().parse(d + t);
        } catch (ParseException e) {
            logger.error("Error parsing date " + dateKey + " = " + d + " " + timeKey + " = " + t + " for " + getDestination(), e);
            return null;
        }
    }

    protected Date getTimeZoneAjustedDateAndTimeValue(String exchangeName, String key) {
        String value = getValue(key);
        try {
            if (value == null) {
                return null;
            }

            // A new formatter per call because the converter receives it and may change its time
            // zone; sharing the per-thread one could leak that change into other parsers.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_STRING);
            return timeZoneConverter.getTimeZoneAjustedDate(exchangeName, dateFormat, value);
        } catch (ParseException e) {
            logger.error("Error parsing date " + key + " = " + value + " for " + getDestination(), e);
            return null;
        }
    }

    /**
     * Sets a long value as hex
     *
     * @param tag The key
     * @param bitmap The value
     */
    protected void setHexValue(String tag, long bitmap) {
        // Long.toHexString treats the value as unsigned, so negative bitmaps produce 16 hex digits
        // that getHexValue cannot read back.
        setValue(tag, Long.toHexString(bitmap).toUpperCase());
    }

    /**
     * Sets the date part and the time part of a date under separate keys
     *
     * @param dateKey The key for the date part
     * @param timeKey The key for the time part
     * @param date The date
     */
    protected void setDateAndTimeValue(String dateKey, String timeKey, Date date) {
        if (date == null) {
            return;
        }
        setValue(dateKey, DATE_ONLY_FORMAT.get().format(date));
        setValue(timeKey, TIME_ONLY_FORMAT.get().format(date));
    }

    /**
     * Sets a date in Date and time format on the message
     *
     * @param key The key
     * @param date The date
     */
    protected void setDateAndTimeValue(String key, Date date) {
        setDateAndTimeValue(key, date, false);
    }

    /**
     * Sets a date in Date and time format on the message
     *
     * @param key The key
     * @param date The date
     */
    protected void setDateAndTimeValue(String key, Date date, boolean isUTC) {
        if (date == null) {
            return;
        }
        setValue(key,
                 isUTC ? UTC_DATE_AND_TIME_FORMAT.get().format(date) :
                                 DATE_AND_TIME_FORMAT.get().format(date));
    }

    /**
     * Sets a date in Date only format on the message
     *
     * @param key The key
     * @param date The date
     */
    protected void setDateValue(String key, Date date) {
        if (date == null) {
            setValue(key, null);
        } else {
            setValue(key, DATE_ONLY_FORMAT.get().format(date));
        }
    }

    /**
     * Gets a Color value
     *
     * @param key The key
     * @return The color or null
     */
    protected Color getColorValue(String key) {
        String strVal = getValue(key);
        if (strVal == null) {
            return null;
        }

        String[] values = strVal.split(",");
        // Expects exactly "r,g,b"; other counts give null, and components outside 0..255 make the
        // Color constructor throw, which is not caught here.
        if (values.length != 3) {
            return null;
        }

        try {
            int r = Integer.parseInt(values[0]);
            int g = Integer.parseInt(values[1]);
            int b = Integer.parseInt(values[2]);
            return new Color(r, g, b);
        } catch (NumberFormatException e) {
            logger.error("Error parsing " + key + " Color value: " + strVal);
            return null;
        }
    }

    /**
     * Sets a Color on a value
     *
     * @param key The key
     * @param color The color value
     */
    protected void setColorValue(String key, Color color) {
        if (color == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(color.getRed());
        sb.append(',');
        sb.append(color.getGreen());
        sb.append(',');
        sb.append(color.getBlue());
        setValue(key, sb.toString());
    }

    protected OrderSide getSideValue(String key) {
        String v = getValue(key);
        if ("1".equals(v)) {
            return OrderSide.BUY;
        } else if ("2".equals(v)) {
            return OrderSide.SELL;
        } else if ("3".equals(v)) {
            return OrderSide.TWO_SIDED;
        }
        // Any unrecognised or missing side code maps to CROSS, while setSideValue writes CROSS and
        // any other side as "4".
        return OrderSide.CROSS;
    }

    protected void setSideValue(String key, OrderSide side) {
        String buySell;
        if (side == OrderSide.BUY) {
            buySell = "1";
        } else if (side == OrderSide.SELL) {
            buySell = "2";
        } else if (side == OrderSide.TWO_SIDED) {
            buySell = "3";
        } else {
            buySell = "4";
        }
        setValue(key, buySell);
    }

    /**
     * Gets a comma-separated list
     *
     * @param key The key
     * @return The list.
     */
    protected List<String> getListValue(String key) {
        List<String> result = null;

        String listStr = getValue(key);
        if (listStr != null) {
            String[] elements = listStr.split(",");
            if (elements != null && elements.length > 0) {
                // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements;
                // a missing key returns null, not an empty list.
                result = Arrays.asList(elements);
            }
        }

        return result;
    }

    /**
     * Sets a list on a value in the message
     *
     * @param key The key
     * @param values The values to set
     */
    protected void setListValue(String key, List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String next: values) {
            sb.append(next);
            sb.append(',');
        }
        // Removes the trailing comma; an empty list leaves the builder empty.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        setValue(key, sb.toString());
    }

    /**
     * Gets a value from the message that may have more than
     * one value for the same key
     *
     * @param key The key
     * @return The list of values. The order may not be preserved
     */
    protected List<String> getMultiValue(String key) {
        // Unlike getValue this does not guard against a null message and throws when none exists.
        return message.getMultiValue(key);
    }

    /**
     * Set multiple values using the key
     *
     * @param key The key to set the values
     * @param values The values
     */
    public void setMultiValue(String key, List<String> values) {
        if (message == null) {
            create();
        }

        message.setMultiValue(key, values);
    }

    @Override
    public long getReferenceSequenceNumber() {
        // Order and reference sequence numbers share the "Seq" key; -1 means absent or unparsable.
        return getLongValue("Seq", -1);
    }

    /**
     * {@inheritDoc}
     *
     * @param filter the filter
     * @return true if it is filtered out, otherwise false.
     */
    @Override
    public boolean isFilteredOut(DingoFilter filter) {
        return filter.isFilteredOut("Exchange", getValue("Ex"))
                        || filter.isFilteredOut("Commodity", getValue("C"))
                        || filter.isFilteredOut("Contract", getValue("CD"))
                        || filter.isFilteredOut("Order", getValue("OID"))
                        || filter.isMessageFilteredOut(getValue("Msg"));
    }

    @Override
    public long getOrderSequenceNumber() {
        return -1;
    }

    protected void create() {
        message = new StasMessage(messageId);
    }

    @Override
    public void send(MessageChannel socket) throws IOException {
        if (message == null) {
            create();
        }
        socket.write(message);
    }

    public void setOrderSequenceNumber(long seq) {
        setLongValue("Seq", seq);
    }

    public void setReferenceSequenceNumber(long seq) {
        setLongValue("Seq", seq);
    }

    public String getContractDateCode() {
        // Missing parts appear as the text "null", e.g. "null/C1/CD1".
        return getValue("Ex") + "/" + getValue("C") + "/" + getValue("CD");
    }

    protected void addSubObject(AbstractStasObject sub, int id) {
        if (message == null) {
            create();
        }
        if (sub.message == null) {
            sub.create();
        }
        // Both messages are created first so the sub-message is attached even when neither object
        // has been written to yet.
        message.addSubMessage(sub.message, id);
    }

    protected void setDateValueInSubMessages(String key, Date d) {
        // Sub-messages get the full date-and-time text in local time, not a date-only form; a null
        // date throws.
        setValueToAllSubMessages(key, DATE_AND_TIME_FORMAT.get().format(d));
    }

    protected void setValueToAllSubMessages(String key, String d) {
        if (message == null) {
            create();
        }
        message.setValueToAllSubMessages(key, d);
    }

    public void addToMessageHandler(MessageHandler handler, StasConnection connection) {
        handler.newMessage(message, connection);
    }

    @dingo(suppress = true)
    public String getOriginalMessage() {
        return getValue("MESSAGE");
    }

    @dingo(suppress = true)
    public void recreateMessage(StasLogConnection con, MessageHandler messageHandler) {
        // MESSAGE and LOGGED_TIME are removed before rebuilding so the recreated text does not
        // embed its own earlier copy or timestamp, then LOGGED_TIME is restored afterwards.
        setValue("MESSAGE", null);
        String timestamp = getValue("LOGGED_TIME");
        setValue("LOGGED_TIME", null);
        setValue("MESSAGE", con.recreateMessage(message));
        setValue("LOGGED_TIME", timestamp);
        setDestination(messageHandler);
    }

    public String getBatchStatus() {
        return getValue("BtSt");
    }

    protected List<SubMessage> getSubMessages() {
        if (message != null) {
            return message.getSubMessages();
        }
        return null;
    }

    protected void removeAllSubObjects() {
        message.removeAllSubMessages();
    }

    @Override
    public StasObject copy(MessageQueue q) {
        // Returns null when the queue's receiver for this message is not a MessageHandler.
        StasMessage copy = message.copy();
        MessageReceiver receiver = q.getReceiver(message);
        if (receiver instanceof MessageHandler) {
            return ((MessageHandler) receiver).getStasObject(copy);
        }
        return null;
    }

    @dingo(suppress = true)
    public String getMessageString() {
        if (message == null) {
            create();
        }
        // The message is built at offset 2 and the String skips those first two bytes, so a
        // returned len of 10 yields 8 characters starting at index 2.
        int len = message.buildMessage(buffer.get(), 2);
        return new String(buffer.get(), 2, len - 2);
    }

    public void setDestination(MessageHandler messageHandler) {
        // Called with a null message when no values were set; the handler receives that null as
        // is.
        this.destination = messageHandler.getDestinationId(message);
    }

    public StasMessage getStasMessage() {
        return message;
    }

    protected StasMessage getMessageCopy() {
        if (message == null) {
            create();
        }
        return message.copy();
    }
}

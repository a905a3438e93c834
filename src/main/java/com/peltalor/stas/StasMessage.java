/*
 * Holds one message as tag/value pairs and converts it to and from a wire format and a text log
 * format. Plain pairs sit in a map, with a separate key list that keeps their first-insertion
 * order. Groups are nested messages. Some tags can carry several values. Incoming pairs from the
 * byte, char or ByteBuffer parsers all pass through setValue. After a start-group tag, setValue
 * sends pairs into the open group until that group reports itself completed. buildMessage writes
 * plain pairs in key order, then each group framed by start and end tags, then the multi-value
 * lists. The restore methods rebuild a message from log lines by peeking at fixed prefixes with
 * mark and reset.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.MessageLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public final class StasMessage implements Serializable {

    private static final Logger logger = Logger.getLogger(StasMessage.class);
    /**
     * Byte 1 ends each tag/value pair on the wire.
     */
    private static final byte TAG_VALUE_DELIMITER = 1;
    /**
     * 61 is the ASCII code of '=', the same character as the string constant below; it splits a
     * tag from its value.
     */
    private static final byte TAG_VALUE_SEPARATOR = 61;
    private static final String TAG_VALUE_SEPARATOR_STRING = "=";

    /**
     * Written as tags before and after each nested group, with the group id as the value; setValue
     * opens a group when it sees the start tag.
     */
    private static final String START_GROUP = "<SG";
    private static final String END_GROUP = "EG>";
    private static final String ARROW = "->";
    /**
     * Prefixes of indented text-log lines that the restore methods look for; each one must match
     * character for character, including the four leading spaces.
     */
    private static final String SUB_MESSAGE_START_PREFIX = "    START_SUBMESSAGE.";
    private static final String SUB_MESSAGE_END_PREFIX = "    END_SUBMESSAGE.";
    private static final String GROUP_PREFIX = "    SUBGROUP";
    private static final String MULTI_VALUE_PREFIX = "    MULTI_VALUE";
    /**
     * Escaped because String.split takes a regex, and a bare | would be an empty alternation.
     */
    private static final String PAIRS_SEPARATOR_REGEX = "\\|";
    /**
     * Start and end markers are compared with this appended, so only CRLF line endings match.
     */
    private static final String EOL = "\r\n";

    //API side
    public static final String MSG_LOOPBACK = "3001";
    public static final String MSG_END_OF_DAY = "3002";
    public static final String MSG_END_OF_WEEK = "3003";
    public static final String MSG_API_NEW_ORDER = "3301";
    public static final String MSG_API_AMEND_ORDER = "3302";
    public static final String MSG_API_CANCEL_ORDER = "3303";
    public static final String MSG_API_QUERY_ORDER = "3304";
    public static final String MSG_API_CANCEL_DOWNLOAD = "3305";
    public static final String MSG_API_USERMESSAGE_ACK = "3306";
    public static final String MSG_API_REMOTE_ACTIVATE = "3307";
    public static final String MSG_API_REMOTE_DEACTIVATE = "3308";
    public static final String MSG_API_REMOTE_CREATE_INACTIVE_ORDER = "3309";
    public static final String MSG_API_OFF_MARKET_TRADE = "3310";
    public static final String MSG_API_PREALLOCATE_ID_REQ = "3341";
    public static final String MSG_API_REPORT_REQ = "3342";
    public static final String MSG_API_HANDSHAKE = "3361";
    public static final String MSG_API_LOGIN = "3362";
    public static final String MSG_API_LOGOFF = "3363";
    public static final String MSG_API_BANDWIDTH = "3364";
    public static final String MSG_API_STRATEGY_CREATION = "3365";


    //Server side
    public static final String MSG_STAS_ORDER = "3601";
    public static final String MSG_STAS_FILL = "3602";
    public static final String MSG_STAS_USERMESSAGE = "3603";
    public static final String MSG_STAS_DOWNLOAD_COMPLETE = "3620";
    public static final String MSG_STAS_REPORT_DOWNLOAD_COMPLETE = "3621";
    public static final String MSG_STAS_PREALLOCATE_ID_RSP = "3622";
    public static final String MSG_STAS_DATA_RESET = "3623";
    public static final String MSG_STAS_HANDSHAKE = "3624";
    public static final String MSG_STAS_LOGIN_SUCCESS = "3625";
    public static final String MSG_STAS_LOGIN_FAILED = "3626";
    public static final String MSG_STAS_FORCED_LOGOUT = "3627";
    public static final String MSG_STAS_STRATEGY_CREATION_OK = "3628";
    public static final String MSG_STAS_STRATEGY_CREATION_FAILED = "3629";
    public static final String MSG_STAS_COMMODITY = "3655";
    public static final String MSG_STAS_COMMODITY_UPD = "3656";
    public static final String MSG_STAS_COMMODITY_DEL = "3657";
    public static final String MSG_STAS_CONTRACT_DATE = "3658";
    public static final String MSG_STAS_CONTRACT_DATE_UPD = "3659";
    public static final String MSG_STAS_CONTRACT_DATE_DEL = "3660";
    public static final String MSG_STAS_EXCHANGE_RATE = "3661";
    public static final String MSG_STAS_EXCHANGE_RATE_UPD = "3662";
    public static final String MSG_STAS_EXCHANGE_RATE_DEL = "3663";
    public static final String MSG_STAS_EXCHANGE = "3664";
    public static final String MSG_STAS_EXCHANGE_UPD = "3665";
    public static final String MSG_STAS_EXCHANGE_DEL = "3666";
    public static final String MSG_STAS_ORDER_TYPE = "3667";
    public static final String MSG_STAS_ORDER_TYPE_UPD = "3668";
    public static final String MSG_STAS_ORDER_TYPE_DEL = "3669";
    public static final String MSG_STAS_RATING = "3670";
    public static final String MSG_STAS_MARGIN = "3673";
    public static final String MSG_STAS_MARGIN_UPD = "3674";
    public static final String MSG_STAS_MARGIN_DEL = "3675";
    public static final String MSG_STAS_SOD_POSITION = "3676";
    public static final String MSG_STAS_SOD_POSITION_UPD = "3677";
    public static final String MSG_STAS_SOD_POSITION_DEL = "3678";
    public static final String MSG_STAS_TRADER_ACCOUNT = "3679";
    public static final String MSG_STAS_TRADER_ACCOUNT_UPD = "3680";
    public static final String MSG_STAS_TRADER_ACCOUNT_DEL = "3681";
    public static final String MSG_STAS_PRICE_INSERT = "3688";
    public static final String MSG_STAS_OPTION_GROUP = "3689";
    public static final String MSG_STAS_GT_STATUS_UPDATE = "3701";
    public static final String MSG_API_PRICESUBSCRIPTION = "PSUB";
    public static final String MSG_STAS_PRICE = "PUPD";

    // PRISM related MESSAGE names
    public static final String MSG_PRISM_DOWNLOAD_REQUEST = "4326";
    public static final String MSG_PRISM_DOWNLOAD_COMPLETE = "4620";
    public static final String MSG_PRISM_REPORTS_REQUEST = "4342";
    public static final String MSG_PRISM_REPORTS_COMPLETE = "4621";
    public static final String MSG_CREATE_PRISM_TEMPLATE = "4365";
    public static final String MSG_UPDATE_PRISM_TEMPLATE = "4366";
    public static final String MSG_DELETE_PRISM_TEMPLATE = "4367";
    public static final String MSG_PRISM_TEMPLATE_CREATION_SUCCESS = "4628";
    public static final String MSG_PRISM_TEMPLATE_CREATION_FAILURE = "4629";
    public static final String MSG_PRISM_TEMPLATE = "4658";
    public static final String MSG_PRISM_TEMPLATE_UPDATE = "4659";
    public static final String MSG_PRISM_TEMPLATE_DELETE = "4660";


    public static final String MSG_PRISM_DOWNLOAD_ITEM = "4000";
    public static final String MSG_PRISM_STOP_ORDER = "4001";
    public static final String MSG_PRISM_START_ORDER = "4002";
    public static final String MSG_NEW_RISK_ALLOCATION = "4003";
    public static final String MSG_AMEND_RISK_ALLOCATION = "4004";
    public static final String MSG_RISK_ALLOCATION_APPROVED = "4005";
    public static final String MSG_RISK_ALLOCATION_REJECTED = "4006";

    public static final String MSG_START_EOS = "3750";
    public static final String MSG_START_EOS_DATA_SYNC = "3760";
    public static final String MSG_SODNLV_ADJUSTMENT = "3770";
    public static final String MSG_END_EOS_DATA_SYNC = "3780";
    public static final String MSG_END_EOS = "3790";

    //TAG and PATS users.
    public static final String MSG_STAS_TAG_USER_INSERT = "3700";
    public static final String MSG_STAS_TAG_USER_DELETE = "3705";
    public static final String MSG_STAS_TAG_TA_INSERT = "3702";
    public static final String MSG_STAS_TAG_TA_DELETE = "3703";
    public static final String MSG_STAS_TAG_USERS = "4701";
    public static final String MSG_STAS_TAG_TAS = "4711";
    public static final String MSG_STAS_TA_CCAT = "4721";
    public static final String MSG_STAS_EX_CON_CCAT = "4731";
    public static final String MSG_STAS_PATS_USER_INSERT = "4801";
    public static final String MSG_STAS_PATS_USER_UPDATE = "4802";
    public static final String MSG_STAS_PATS_USER_DELETE = "4803";
    public static final String MSG_STAS_USER_ATTRIBUTE_INSERT = "4820";
    public static final String MSG_STAS_USER_ATTRIBUTE_DELETE = "4821";

    // OT related
    public static final String MSG_STAS_OT_CONFIG_INSERT = "3652";
    public static final String MSG_STAS_OT_CONFIG_UPDATE = "3653";
    public static final String MSG_STAS_OT_CONFIG_DELETE = "3654";

    /**
     * Cached hash codes let setValue and isMultiValue reject most keys with an int compare before
     * calling equals.
     */
    private final static int hashSG = START_GROUP.hashCode();
    private final static int hashEG = END_GROUP.hashCode();
    private final static int hashPreAlloc = MSG_STAS_PREALLOCATE_ID_RSP.hashCode();
    private final static int hashGtStaus = MSG_STAS_GT_STATUS_UPDATE.hashCode();
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Output order for plain pairs. A key is added only when it first gets a value, so replacing a
     * value keeps its place. Multi-value keys are also listed here, but they have no entry in
     * values.
     */
    private final List<String> keys = new LinkedList<String>();
    private final List<SubMessage> subMessages = new LinkedList<SubMessage>();
    /**
     * Non-null while incoming pairs are being routed into an open group.
     */
    private SubMessage currentSubMessage = null;
    /**
     * Created lazily; null means no multi-values.
     */
    private Map<String, List<String>> multiValueMap;
    public DingoLogHeader logHeader;

    public StasMessage() {
    }

    /**
     * Setting "Msg" first puts it first in keys, so it is the first pair written.
     */
    public StasMessage(String messageId) {
        setValue("Msg", messageId);
    }

    private Map<String, List<String>> getMultiValueMap() {
        if (multiValueMap == null) multiValueMap = new HashMap<String, List<String>>();
        return multiValueMap;
    }

    public void setValue(String key, String value) {
        int hash = key.hashCode();
        // An open group takes every pair, including nested start and end tags, until it reports
        // completion; only then does routing return to this message.
        if (null != currentSubMessage) {
            currentSubMessage.setValue(key, value);
            if (currentSubMessage.isCompleted())
                currentSubMessage = null; //finished populating sub-message
        } else if (hash == hashSG && key.equals(START_GROUP)) {
            // The group id is the tag's value. A non-numeric value makes parseInt throw
            // NumberFormatException.
            currentSubMessage = new SubMessage(new StasMessage(), Integer.parseInt(value));
            subMessages.add(currentSubMessage);
        } else if (hash == hashEG && key.equals(END_GROUP)) {
            logger.error("out of synch");
        } else {
            // isMultiValue reads "Msg", so "Msg" must be set before any OID pair arrives, or OID
            // is stored as a plain value.
            if (isMultiValue(key)) {
                if (multiValueMap == null) multiValueMap = new HashMap<String, List<String>>();
                List<String> list = multiValueMap.get(key);
                if (list == null) {
                    list = new ArrayList<String>();
                    // The key joins the output order only when its list is first created, so
                    // repeated OIDs give one key and a growing list.
                    if (multiValueMap.put(key, list) == null) keys.add(key);
                }
                // A null value still creates the empty list but adds nothing to it.
                if (value != null) list.add(value);

            } else if (value == null) {
                removeValue(key);
            } else {
                // put returns null only for a new key. For example, setting "A" twice leaves keys
                // as [A] with the second value.
                String previousValue = values.put(key, value);
                if (previousValue == null) keys.add(key);
            }
        }
    }

    public String getValue(String tag) {
        return values.get(tag);
    }

    /**
     * Scans for delimiter bytes and passes each "tag=value" piece to setValue. The loop reads
     * index len, so buffer must hold at least len + 1 bytes. A piece of 2 bytes or fewer is not
     * consumed and offset stays put, so it joins the next piece. For example, "ab", delimiter,
     * "Msg=3001", delimiter yields the tag "ab", delimiter, "Msg" with value "3001". A piece
     * without '=', or starting with it, becomes a tag with an empty value.
     */
    public void populateValues(byte[] buffer, int len) {
        int offset = 0;
        for (int i = 0; i <= len; i++) {
            if (TAG_VALUE_DELIMITER == buffer[i] && i > offset) {
                // Decodes with the platform default charset.
                String s = new String(buffer, offset, i - offset);
                if (s.length() > 2) {
                    int index = s.indexOf(TAG_VALUE_SEPARATOR_STRING);
                    String tag;
                    String value;
                    if (index > 0) {
                        tag = s.substring(0, index);
                        value = s.substring(index + 1, s.length());
                    } else {
                        tag = s;
                        value = "";
                    }
                    setValue(tag, value);
                    offset = i + 1;
                }
            }
        }

    }

    /**
     * Populates the message from the tag/value pairs held in a ByteBuffer.
     *
     * @param buffer The buffer of bytes from which the contents of the StasMessage will be populated.
     * @throws IOException If a value is found without a preceding tag.
     */
    void populateValues(ByteBuffer buffer) throws IOException {
        // Reads absolute indexes 0 to limit - 1, so the buffer's position is neither used nor
        // moved. Bytes after the last delimiter are ignored.
        StringBuilder builder = new StringBuilder();
        String tag = null;
        String value = null;
        int startIndex = 0;
        int length = 0;
        for (int i = 0; i < buffer.limit(); i++) {
            byte nextByte = buffer.get(i);
            // A delimiter ends the value begun after the last '='. A pair with no '=' leaves tag
            // null and throws.
            if (nextByte == TAG_VALUE_DELIMITER) {
                length = i - startIndex;
                value = extractStringFromBuffer(builder, buffer, startIndex, length);
                if (tag == null || value == null) {
                    throw new IOException("Malformed Message");
                }

                setValue(tag, value);
                tag = null;
                value = null;
                startIndex = i + 1;
            } else if (nextByte == TAG_VALUE_SEPARATOR) {
                length = i - startIndex;
                tag = extractStringFromBuffer(builder, buffer, startIndex, length);
                startIndex = i + 1;
            }
        }
    }

    /**
     * Extracts a range of bytes from a ByteBuffer as a String, treating each byte as one character.
     *
     * @param builder    The builder to be used to extract the String; it is cleared and reused.
     * @param buffer     The buffer from which a substring of characters needs to be extracted.
     * @param startIndex The index of the first character to be extracted.
     * @param length     The number of characters to be extracted.
     * @return The String instance containing the extracted characters.
     */
    private String extractStringFromBuffer(StringBuilder builder, ByteBuffer buffer, int startIndex, int length) {
        // Clearing first lets one builder serve every call; without it, each string would start
        // with the previous one.
        builder.setLength(0);
        for (int i = 0; i < length; i++) {
            int indexOfNextCharacter = startIndex + i;
            // The byte is sign-extended, so bytes above 0x7F become chars from U+FF80 up; for
            // example, 0xE9 becomes U+FFE9.
            builder.append((char) buffer.get(indexOfNextCharacter));
        }
        return builder.toString();
    }

    /**
     * Same scan as the byte-array version, including the len + 1 read and the merging of short
     * pieces, but here a piece must exceed 3 characters to be consumed.
     */
    void populateValues(char[] buffer, int len) {
        int offset = 0;
        for (int i = 0; i <= len; i++) {
            if (TAG_VALUE_DELIMITER == buffer[i] && i > offset) {
                String s = new String(buffer, offset, i - offset);
                if (s.length() > 3) {
                    int index = s.indexOf(TAG_VALUE_SEPARATOR_STRING);
                    String tag;
                    String value;
                    if (index > 0) {
                        tag = s.substring(0, index);
                        value = s.substring(index + 1, s.length());
                    } else {
                        tag = s;
                        value = "";
                    }
                    setValue(tag, value);
                    offset = i + 1;
                }
            }
        }
    }

    /**
     * Writes from index on and returns the index after the last byte, with no bounds check, so the
     * array must be large enough. The first two bytes get index - 2, so a caller starting at index
     * 2 gets the body length. Nested calls for groups overwrite those two bytes, but the outer
     * call writes them last.
     */
    public int buildMessage(byte[] buffer, int index) {
        index = writeTagValuePairs(buffer, index, values, keys);
        for (SubMessage sub : subMessages) {
            // Concatenating with "" turns the int id into decimal text.
            index = writeTagValuePair(buffer, START_GROUP, "" + sub.getGroupId(), index);
            index = sub.getMessage().buildMessage(buffer, index);
            index = writeTagValuePair(buffer, END_GROUP, "" + sub.getGroupId(), index);
        }
        if (multiValueMap != null) {
            // HashMap iteration order is unspecified, so multi-value keys come out in no fixed
            // order.
            for (String key : multiValueMap.keySet()) {
                index = writeMultiValue(buffer, key, multiValueMap.get(key), index);
            }
        }
        writeLength(buffer, index - 2);
        return index;
    }

    /**
     * Same section order as the array version, but no length header is written.
     */
    public void buildMessage(MessageBuffer buffer) {
        writeTagValuePairs(buffer, values, keys);
        for (SubMessage sub : subMessages) {
            writeTagValuePair(buffer, START_GROUP, "" + sub.getGroupId());
            sub.getMessage().buildMessage(buffer);
            writeTagValuePair(buffer, END_GROUP, "" + sub.getGroupId());
        }
        if (multiValueMap != null) {
            for (String key : multiValueMap.keySet()) {
                writeMultiValue(buffer, key, multiValueMap.get(key));
            }
        }
    }

    private static int writeMultiValue(byte[] buffer, String key, List<String> values, int index) {
        for (String value : values) {
            index = writeTagValuePair(buffer, key, value, index);
        }
        return index;
    }

    private static void writeMultiValue(MessageBuffer buffer, String key, List<String> values) {
        for (String value : values) {
            writeTagValuePair(buffer, key, value);
        }
    }

    /**
     * Null and empty values are skipped. Multi-value keys are in keys but not in values, so they
     * are skipped here and written by writeMultiValue.
     */
    private static int writeTagValuePairs(byte[] buffer, int index, Map<String, String> values, Collection<String> keys) {
        for (String key : keys) {
            String value = values.get(key);
            if (value != null && value.length() > 0) {
                index = writeTagValuePair(buffer, key, value, index);
            }
        }
        return index;
    }

    private static void writeTagValuePairs(MessageBuffer buffer, Map<String, String> values, Collection<String> keys) {
        for (String key : keys) {
            String value = values.get(key);
            if (value != null && value.length() > 0) {
                writeTagValuePair(buffer, key, value);
            }
        }
    }

    private static int writeTagValuePair(byte[] buffer, String key, String value, int pos) {
        // getBytes uses the platform default charset. Returns the position just after the
        // delimiter.
        byte[] keyBytes = key.getBytes();
        byte[] valueBytes = value.getBytes();

        for (byte b : keyBytes) buffer[pos++] = b;
        buffer[pos++] = TAG_VALUE_SEPARATOR;
        for (byte b : valueBytes) buffer[pos++] = b;
        buffer[pos++] = TAG_VALUE_DELIMITER;
        return pos;
    }

    private static void writeTagValuePair(MessageBuffer buffer, String key, String value) {
        buffer.appendStringToMessage(key);
        buffer.appendByteToMessage(TAG_VALUE_SEPARATOR);
        buffer.appendStringToMessage(value);
        buffer.appendByteToMessage(TAG_VALUE_DELIMITER);
    }

    private static void writeLength(byte[] buffer, int length) {
        // Big-endian 16-bit length; 300 becomes bytes 0x01, 0x2C. Bits above 16 are lost.
        buffer[0] = (byte) ((length >> 8) & 0xFF);
        buffer[1] = (byte) (length & 0xFF);
    }

    /**
     * Reads one log line. It returns false without changing the message unless the text after the
     * first 23 characters starts with the received-message tag. Otherwise the text from character
     * 33 on is parsed. Passing length - 1 makes length - 1 the last index read, so the final pair
     * is taken only if the line ends with a delimiter.
     */
    public boolean restoreMessage(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        String actualMessage = line.substring(23);
        if (!actualMessage.startsWith(MessageLogger.LogMessageTag.RECEIVED_MESSAGE.toString())) {
            return false;
        }

        actualMessage = line.substring(33);
        populateValues(actualMessage.getBytes(), actualMessage.length() - 1);
        return true;
    }

    /**
     * Peeks at the start marker. On a match it restores the sections in a fixed order, and each
     * step resets the reader when its own prefix is absent, so the log must list the sections in
     * this order. An empty endTag skips the closing check. Any mismatch rewinds the peek and is
     * logged, and reading goes on.
     */
    private void restoreMessage(BufferedReader reader, String valuesTag, String startTag, String endTag) throws IOException {
        char[] buffer = new char[startTag.length()];
        // The read-ahead limit is one more than the peek, so reset stays valid after the read.
        reader.mark(buffer.length + 1);
        int count = reader.read(buffer, 0, buffer.length);
        String bufferString = new String(buffer);
        if (count == buffer.length && startTag.equals(bufferString)) {

            restoreTagValues(reader, valuesTag);
            restoreSubMessages(reader);
            restoreGroups(reader);
            restoreMultiValues(reader);
            if (!endTag.equals("")) {
                String endString = endTag + EOL;
                buffer = new char[endString.length()];
                reader.mark(buffer.length + 1);
                count = reader.read(buffer, 0, buffer.length);
                bufferString = new String(buffer);
                if (count != buffer.length || !endString.equals(bufferString)) {
                    reader.reset();
                    logger.error("Illegal end of message log - expected: " + endString + ", found: " + bufferString);
                }
            }

        } else {
            reader.reset();
            logger.error("Illegal tag - expected: " + startTag + ", found: " + bufferString);
        }
    }

    /**
     * An empty prefix reads zero characters and matches at once, so the next whole line is taken
     * as pairs. After the prefix, the line is split at the first "->", the right part on '|', and
     * each item on '='. For example, "-> a=1|b|c=2=3" sets a=1. Items "b" and "c=2=3" do not split
     * into two parts, so null is passed for them, which removes a plain key. An item like "a="
     * also removes, because split drops the trailing empty string.
     */
    private void restoreTagValues(BufferedReader reader, String prefix) throws IOException {
        char[] buffer = new char[prefix.length()];
        reader.mark(buffer.length + 1);
        int count = reader.read(buffer, 0, buffer.length);
        if (count == buffer.length && prefix.equals(new String(buffer))) {
            String line = reader.readLine();
            String[] tokens = line.split(ARROW, 2);
            String[] tagValuePairs = tokens[1].split(PAIRS_SEPARATOR_REGEX);

            for (String tagValue : tagValuePairs) {
                String[] pair = tagValue.split(TAG_VALUE_SEPARATOR_STRING);
                if (pair.length == 2) {
                    if (pair[0].equals("Msg")) {
                        if (pair[1].equals("3664")) System.out.println("");
                    }
                    setValue(pair[0], pair[1]);
                } else {
                    setValue(pair[0], null);
                }
            }
        } else {
            reader.reset();
        }
    }

    /**
     * Peeks at each line. Every start marker rewinds and restores one group block. The loop stops
     * at the first non-matching peek, and the final reset rewinds that peek so the next section
     * can read it.
     */
    private void restoreSubMessages(BufferedReader reader) throws IOException {
        String startString = SUB_MESSAGE_START_PREFIX + EOL;
        char[] buffer = new char[startString.length()];
        String bufferString;
        int count;
        do {
            reader.mark(buffer.length + 1);
            count = reader.read(buffer, 0, buffer.length);
            bufferString = new String(buffer);
            if (count == buffer.length && startString.equals(bufferString)) {
                reader.reset();
                restoreMessage(reader, "", startString, SUB_MESSAGE_END_PREFIX);
            }
        } while (count == buffer.length && startString.equals(bufferString));

        reader.reset();

    }

    /**
     * Same peek, rewind and loop pattern as restoreSubMessages, once for each SUBGROUP line.
     */
    private void restoreGroups(BufferedReader reader) throws IOException {
        char[] buffer = new char[GROUP_PREFIX.length()];
        String bufferString;
        int count;
        do {
            reader.mark(buffer.length + 1);
            count = reader.read(buffer, 0, buffer.length);
            bufferString = new String(buffer);
            if (count == buffer.length && GROUP_PREFIX.equals(bufferString)) {
                reader.reset();
                setValue(START_GROUP, null);
                restoreTagValues(reader, GROUP_PREFIX);
                setValue(END_GROUP, null);
            }
        } while (count == buffer.length && GROUP_PREFIX.equals(bufferString));
        reader.reset();
    }

    /**
     * Same peek, rewind and loop pattern, once for each multi-value line.
     */
    private void restoreMultiValues(BufferedReader reader) throws IOException {
        char[] buffer = new char[MULTI_VALUE_PREFIX.length()];
        String bufferString;
        int count;
        do {
            reader.mark(buffer.length + 1);
            count = reader.read(buffer, 0, buffer.length);
            bufferString = new String(buffer);
            if (count == buffer.length && MULTI_VALUE_PREFIX.equals(bufferString)) {
                reader.reset();
                restoreMultiValue(reader, MULTI_VALUE_PREFIX);
            }
        } while (count == buffer.length && MULTI_VALUE_PREFIX.equals(bufferString));
        reader.reset();

    }

    /**
     * The key is the text between "->" and the first '=', and the remainder is split on '|'. The
     * first token is skipped, so "-> OID=3|7|9" stores ["7", "9"]. put replaces any earlier list
     * for the key and does not add the key to keys.
     */
    private void restoreMultiValue(BufferedReader reader, String prefix) throws IOException {
        char[] buffer = new char[prefix.length()];
        reader.mark(buffer.length + 1);
        int count = reader.read(buffer, 0, buffer.length);
        if (count == buffer.length && prefix.equals(new String(buffer))) {
            String line = reader.readLine();
            String[] tokens = line.split(ARROW, 2);
            tokens = tokens[1].split(TAG_VALUE_SEPARATOR_STRING, 2);
            String key = tokens[0];
            tokens = tokens[1].split(PAIRS_SEPARATOR_REGEX);
            List<String> valueList = new ArrayList<String>();
            for (int i = 1; i < tokens.length; i++) {
                valueList.add(tokens[i]);
            }
            getMultiValueMap().put(key, valueList);
        } else {
            reader.reset();
        }
    }

    /**
     * Only the tag "OID" is multi-valued, and only when "Msg" is the pre-allocate response or the
     * status update id.
     */
    private boolean isMultiValue(String key) {
        String msg = getValue("Msg");
        if (msg == null) return false;
        else {
            if ((hashPreAlloc == msg.hashCode() && msg.equals(MSG_STAS_PREALLOCATE_ID_RSP))
                    || (hashGtStaus == msg.hashCode() && msg.equals(MSG_STAS_GT_STATUS_UPDATE))) {
                return key.equals("OID");
            }
            return false;
        }
    }

    /**
     * Returns null when there are no multi-values or none for this tag.
     */
    public List<String> getMultiValue(String tag) {
        return multiValueMap == null ? null : multiValueMap.get(tag);
    }

    /**
     * Stores the caller's list itself, replacing any list already there. The tag is not added to
     * keys, but buildMessage still writes it because it iterates the map.
     */
    public void setMultiValue(String tag, List<String> values) {
        if (multiValueMap == null) multiValueMap = new HashMap<String, List<String>>();
        multiValueMap.put(tag, values);
    }


    /**
     * Drops only the multi-values. Plain pairs and groups stay, and later builds write no
     * multi-values.
     */
    public void dispose() {
        multiValueMap = null;
    }

    /**
     * Returns the live list, so changes made through it alter what buildMessage writes.
     */
    public List<SubMessage> getSubMessages() {
        return subMessages;
    }

    /**
     * Removes "Msg" from the child object itself, so the id is not written inside the group.
     */
    public void addSubMessage(StasMessage message, int groupId) {
        subMessages.add(new SubMessage(message, groupId));
        message.values.remove("Msg");
        message.keys.remove("Msg");
    }

    /**
     * Goes through each child's setValue, so the child's own group routing and null-removal rules
     * apply.
     */
    public void setValueToAllSubMessages(String key, String value) {
        for (SubMessage m : subMessages) {
            m.getMessage().setValue(key, value);
        }
    }

    /**
     * Affects plain values only; a multi-value list with the same key is kept.
     */
    public void removeValue(String key) {
        values.remove(key);
        keys.remove(key);
    }

    public boolean isCurrentlyPopulatingSubMessage() {
        return currentSubMessage != null;
    }

    public void removeAllSubMessages() {
        subMessages.clear();
    }

    /**
     * Copies plain pairs and key order, and deep-copies groups recursively. Groups are renumbered
     * 0, 1, 2 by position rather than keeping their ids. Multi-values, the open-group state and
     * logHeader are not copied.
     */
    public StasMessage copy() {
        StasMessage copy = new StasMessage();
        List<SubMessage> m = getSubMessages();
        int i = 0;
        copy.values.putAll(values);
        copy.keys.addAll(keys);
        for (SubMessage sm : m) {
            copy.addSubMessage(sm.getMessage().copy(), i++);
        }
        return copy;
    }
}

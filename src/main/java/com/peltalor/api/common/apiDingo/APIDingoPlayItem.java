package com.peltalor.api.common.apiDingo;

import com.peltalor.api.OrderException;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.dingo.DingoPlayer;
import com.peltalor.util.dingo.MessageLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * One API call of the session (place, amend or cancel an order), as written to the session's
 * "japi" message log and replayed by the {@link APIDingoPlayer}.
 * <p>
 * The call is kept as named fields; the logged message is the fields in order, each written as
 * key=value and ended by the byte 0x01, starting with the kind of call, e.g.
 * <pre>
 * Api=PlaceOrder^AOrder=Temp1^AExchange=XYZ^ACommodity=Wheat^AContract=MAR24^A...
 * </pre>
 * The object of the item ({@link #getObject()}) is the field map; after it has been edited
 * {@link #reCreateMessage()} rebuilds the message. Items are logged as sent messages.
 */
public abstract class APIDingoPlayItem implements DingoPlayItem {

    private static final Logger logger = Logger.getLogger(APIDingoPlayItem.class);

    /** Field separator of the logged message. */
    static final char SEPARATOR = '\u0001';

    /** Format of the date fields. */
    static final String DATE_FORMAT = "yyyyMMdd HH:mm:ss";

    static final String API = "Api";
    static final String ORDER = "Order";
    static final String EXCHANGE = "Exchange";
    static final String COMMODITY = "Commodity";
    static final String CONTRACT = "Contract";
    static final String ACCOUNT = "Account";
    static final String SIDE = "Side";
    static final String ORDER_TYPE = "OrderType";
    static final String PRICE = "Price";
    static final String PRICE2 = "Price2";
    static final String LOTS = "Lots";
    static final String GTD = "GTD";
    static final String REFERENCE = "Ref";
    static final String USER = "User";
    static final String IGNORE_DELEGATES = "IgnoreDelegates";

    /** The keys a filter may check, see {@link APIDingoPlayer#getFilterKeys()}. */
    static final String[] FILTER_KEYS = {EXCHANGE, COMMODITY, CONTRACT, ORDER};

    protected final APIDingoPlayer player;
    protected final Map<String, String> fields;
    private DingoLogHeader header;
    private String originalMessage;
    private boolean enabled = true;
    private String failureReason;

    /**
     * An item for a call being made now: the fields are filled by the subclass, which then calls
     * {@link #logged()}.
     */
    protected APIDingoPlayItem(APIDingoPlayer player, String kind) {
        this.player = player;
        this.fields = new LinkedHashMap<String, String>();
        fields.put(API, kind);
    }

    /**
     * An item read from a log, or made in the player.
     */
    protected APIDingoPlayItem(APIDingoPlayer player, Map<String, String> fields, DingoLogHeader header) {
        this.player = player;
        this.fields = fields;
        this.header = header;
        this.originalMessage = encode(fields);
    }

    /**
     * Builds the message from the fields and stamps it with the current time as a sent message.
     */
    protected void logged() {
        originalMessage = encode(fields);
        header = new DingoLogHeader(0, originalMessage.getBytes().length,
                MessageLogger.LOG_TIME_FORMAT.get().format(new Date()), MessageLogger.LogMessageTag.SENT_MESSAGE);
    }

    /**
     * Makes the call again on the player's session.
     */
    protected abstract void replay() throws OrderException;

    /**
     * @return a new item of the same kind holding the fields
     */
    protected abstract APIDingoPlayItem create(Map<String, String> fields, DingoLogHeader header);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replays the call. A disabled item is skipped and counts as played; a call that fails keeps
     * the reason ({@link #getFailureReason()}) and does not count.
     */
    public boolean play() {
        if (!enabled) {
            return true;
        }
        try {
            replay();
            failureReason = null;
            return true;
        } catch (OrderException e) {
            failureReason = e.getMessage();
        } catch (RuntimeException e) {
            failureReason = e.toString();
        }
        logger.warn("Could not replay " + this + ": " + failureReason);
        return false;
    }

    public boolean match(Pattern pattern) {
        return pattern.matcher(getOriginalMessage()).matches();
    }

    public Date getTimeStamp() {
        return header.getTimeStamp();
    }

    public DingoLogHeader getHeader() {
        return header;
    }

    /**
     * @return the fields of the call, by key; they may be edited
     */
    public Object getObject() {
        return fields;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public void reCreateMessage() {
        originalMessage = encode(fields);
    }

    public DingoPlayer getLogPlayer() {
        return player;
    }

    public boolean isFilteredOut(DingoFilter filter) {
        if (filter.isMessageFilteredOut(fields.get(API))) {
            return true;
        }
        for (String key : FILTER_KEYS) {
            if (filter.isFilteredOut(key, fields.get(key))) {
                return true;
            }
        }
        return false;
    }

    public DingoPlayItem copy() {
        return create(new LinkedHashMap<String, String>(fields), new DingoLogHeader(header));
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String reason) {
        failureReason = reason;
    }

    /**
     * @return the kind of call and its order, e.g. "PlaceOrder,Temp1"
     */
    @Override
    public String toString() {
        return fields.get(API) + "," + fields.get(ORDER);
    }

    // ------------------------------------------------------------- field helpers

    protected void put(String key, Object value) {
        if (value != null) {
            fields.put(key, value.toString());
        }
    }

    protected void putDate(String key, Date date) {
        if (date != null) {
            fields.put(key, new SimpleDateFormat(DATE_FORMAT).format(date));
        }
    }

    /**
     * Puts the tradable's exchange, commodity and contract date.
     */
    protected void putTradable(Tradable tradable) {
        if (tradable != null) {
            put(EXCHANGE, tradable.getExchange() == null ? null : tradable.getExchange().getName());
            put(COMMODITY, tradable.getCommodity() == null ? null : tradable.getCommodity().getName());
            put(CONTRACT, tradable.getDate());
        }
    }

    /**
     * Puts the price in the tradable's API format, as sent to the server.
     */
    protected void putPrice(String key, Tradable tradable, Price price) {
        if (price != null && tradable != null) {
            PriceFormat pf = tradable.getPriceFormat();
            if (pf instanceof AbstractPriceFormat) {
                put(key, ((AbstractPriceFormat) pf).formatAPIPrice(price));
            }
        }
    }

    protected String get(String key) {
        return fields.get(key);
    }

    /**
     * @return the field as a number, or the default when it is missing
     */
    protected int getInt(String key, int defaultValue) throws OrderException {
        String value = fields.get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new OrderException("Bad " + key + " in logged call: " + value);
        }
    }

    protected Date getDate(String key) throws OrderException {
        String value = fields.get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new OrderException("Bad " + key + " in logged call: " + value);
        }
    }

    /**
     * @return the price field read in the tradable's API format, or null when missing
     */
    protected Price getPrice(String key, Tradable tradable) {
        String value = fields.get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        PriceFormat pf = tradable.getPriceFormat();
        if (pf instanceof AbstractPriceFormat) {
            return ((AbstractPriceFormat) pf).getAPIPrice(value);
        }
        return pf.getPriceFor(value);
    }

    /**
     * @return the tradable named by the exchange, commodity and contract fields
     * @throws OrderException if the session does not know it
     */
    protected Tradable findTradable() throws OrderException {
        Tradable tradable = player.findTradable(get(EXCHANGE), get(COMMODITY), get(CONTRACT));
        if (tradable == null) {
            throw new OrderException("Unknown contract " + get(EXCHANGE) + "/" + get(COMMODITY) + "/"
                    + get(CONTRACT));
        }
        return tradable;
    }

    // ------------------------------------------------------------- message text

    /**
     * @return the message text of the fields
     */
    static String encode(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append('=').append(clean(e.getValue())).append(SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * @return the fields of a message text, in order
     */
    static Map<String, String> decode(String message) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String field : message.split(String.valueOf(SEPARATOR))) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                result.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        return result;
    }

    /**
     * The separator and line ends would break the log record, so they are replaced by spaces.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(SEPARATOR, ' ').replace('\n', ' ').replace('\r', ' ');
    }
}

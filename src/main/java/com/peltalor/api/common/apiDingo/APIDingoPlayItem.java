package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.MessageLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call of the session (place, amend or cancel an order), as written to the session's
 * "japi" message log.
 * <p>
 * The call is kept as named fields; the logged message is the fields in order, each written as
 * key=value and ended by the byte 0x01, starting with the kind of call, e.g.
 * <pre>
 * Api=PlaceOrder^AOrder=Temp1^AExchange=XYZ^ACommodity=Wheat^AContract=MAR24^A...
 * </pre>
 * Items are logged as sent messages.
 */
public abstract class APIDingoPlayItem {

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

    protected final Map<String, String> fields;
    private DingoLogHeader header;
    private String originalMessage;

    /**
     * An item for a call being made now: the fields are filled by the subclass, which then calls
     * {@link #logged()}.
     */
    protected APIDingoPlayItem(String kind) {
        this.fields = new LinkedHashMap<String, String>();
        fields.put(API, kind);
    }

    /**
     * Builds the message from the fields and stamps it with the current time as a sent message.
     */
    protected void logged() {
        originalMessage = encode(fields);
        header = new DingoLogHeader(0, originalMessage.getBytes().length,
                MessageLogger.LOG_TIME_FORMAT.get().format(new Date()), MessageLogger.LogMessageTag.SENT_MESSAGE);
    }

    public DingoLogHeader getHeader() {
        return header;
    }

    public String getOriginalMessage() {
        return originalMessage;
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
     * The separator and line ends would break the log record, so they are replaced by spaces.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(SEPARATOR, ' ').replace('\n', ' ').replace('\r', ' ');
    }
}

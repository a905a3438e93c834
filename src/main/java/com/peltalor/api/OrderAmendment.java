package com.peltalor.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The changes to make to an order. Only the fields that are set change the order: a lots, open/close,
 * volume or priority value of -1 and a null object leave the order's value as it is.
 */
public class OrderAmendment {

    /** STAS field holding the exchange account class. */
    private static final String EXCHANGE_FIELDS = "exchangeFields";
    /** STAS field holding the back office id. */
    private static final String BACK_OFFICE_ID = "backOfficeID";
    /** STAS field holding the badge number. */
    private static final String BADGE_NUMBER = "badgeNumber";

    /**
     * The account, both prices, openClose, goodTillDate and reference have no setters, so only the
     * seven-argument constructor can set them.
     */
    private TraderAccount traderAccount;
    private Price price;
    private Price price2;
    private Price price3;
    /**
     * -1 is the only value that means no change, so 0 lots is a real value.
     */
    private int lots = -1;
    private int openClose = -1;
    private Date goodTillDate;
    private String reference;
    private String bigReference;
    private String user;
    private OrderType orderType;
    /**
     * An Integer, so null can mean no change and any int, negative included, is a value.
     */
    private Integer ticksOffMarket;
    private Date startTime;
    private Date syomsTriggerTime;
    private int syomsPriority = -1;
    private int clipSize = -1;
    private int mainVolume = -1;
    private int hiddenVolume = -1;
    /**
     * Null until set, and stored as given without a copy. The STAS getters read it on every call.
     */
    private List<ExtraOrderField> extraOrderFields;
    /**
     * Starts empty and is only ever added to. There is no way to clear or replace it.
     */
    private List<AlgoValue> algoValues = new ArrayList<AlgoValue>();
    private String senderLocationID;
    private Apim apim;
    private String automatedPriceInjectionModelUser;
    private String clientOrderId;
    private String timeInForce;
    /**
     * Null leaves the second OCO order as it is; the getter then returns a fresh empty amendment.
     */
    private OrderAmendment ocoOrder2Amendment;

    /**
     * An amendment that changes nothing until its fields are set.
     */
    public OrderAmendment() {
    }

    /**
     * An amendment of the lots only.
     */
    public OrderAmendment(int lots) {
        // Only lots changes. Every other field keeps its no-change value.
        this.lots = lots;
    }

    /**
     * @param traderAccount the new account, or null
     * @param price the new price, or null
     * @param price2 the new second price, or null
     * @param lots the new lots, or -1
     * @param openClose the new open/close code, or -1
     * @param goodTillDate the new good till date, or null
     * @param reference the new reference, or null
     */
    public OrderAmendment(TraderAccount traderAccount, Price price, Price price2, int lots,
                          int openClose, Date goodTillDate, String reference) {
        // Fields not taken here keep their no-change defaults: -1 for the volumes and priority,
        // null for objects, and an empty algo list.
        this.traderAccount = traderAccount;
        this.price = price;
        this.price2 = price2;
        this.lots = lots;
        this.openClose = openClose;
        this.goodTillDate = goodTillDate;
        this.reference = reference;
    }

    public TraderAccount getTraderAccount() {
        return traderAccount;
    }

    public Price getPrice() {
        return price;
    }

    public Price getPrice2() {
        return price2;
    }

    /**
     * @return a price that replaces the first price, taking precedence over {@link #getPrice()}
     */
    public Price getPrice3() {
        return price3;
    }

    public void setPrice3(Price price3) {
        this.price3 = price3;
    }

    public int getLots() {
        return lots;
    }

    /**
     * Setting -1 brings back no change for lots.
     */
    public void setLots(int lots) {
        this.lots = lots;
    }

    /**
     * @return the open/close code (0 open, 1 close, ...), or -1
     */
    public int getOpenClose() {
        return openClose;
    }

    public Date getGoodTillDate() {
        return goodTillDate;
    }

    public String getReference() {
        return reference;
    }

    public String getBigReference() {
        return bigReference;
    }

    public void setBigReference(String bigReference) {
        this.bigReference = bigReference;
    }

    /**
     * @return the user acting, or null for the session's user
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public Integer getTicksOffMarket() {
        return ticksOffMarket;
    }

    public void setTicksOffMarket(Integer ticksOffMarket) {
        this.ticksOffMarket = ticksOffMarket;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * @return when a host synthetic order triggers, or null
     */
    public Date getSyomsTriggerTime() {
        return syomsTriggerTime;
    }

    public void setSyomsTriggerTime(Date syomsTriggerTime) {
        this.syomsTriggerTime = syomsTriggerTime;
    }

    /**
     * @return the priority of a host synthetic order, or -1
     */
    public int getSyomsPriority() {
        return syomsPriority;
    }

    public void setSyomsPriority(int syomsPriority) {
        this.syomsPriority = syomsPriority;
    }

    /**
     * @return the fixed clip size of an iceberg order, or -1
     */
    public int getClipSize() {
        return clipSize;
    }

    public void setClipSize(int clipSize) {
        this.clipSize = clipSize;
    }

    /**
     * @return the main (shown) volume of a limit FAS order, or -1
     */
    public int getMainVolume() {
        return mainVolume;
    }

    public void setMainVolume(int mainVolume) {
        this.mainVolume = mainVolume;
    }

    /**
     * @return the hidden volume of a limit FAS order, or -1
     */
    public int getHiddenVolume() {
        return hiddenVolume;
    }

    public void setHiddenVolume(int hiddenVolume) {
        this.hiddenVolume = hiddenVolume;
    }

    public List<ExtraOrderField> getExtraOrderFields() {
        return extraOrderFields;
    }

    public void setExtraOrderFields(List<ExtraOrderField> extraOrderFields) {
        this.extraOrderFields = extraOrderFields;
    }

    /**
     * @return the exchange account class written by the extra order fields, or null
     */
    public String getExchangeAccountClass() {
        // Built afresh from the extra order fields on every call.
        return getStasFieldValue(EXCHANGE_FIELDS);
    }

    /**
     * @return the back office id written by the extra order fields, or null
     */
    public String getBackOfficeID() {
        return getStasFieldValue(BACK_OFFICE_ID);
    }

    /**
     * @return the badge number written by the extra order fields, or null
     */
    public String getBadgeNumber() {
        return getStasFieldValue(BADGE_NUMBER);
    }

    /**
     * Builds the text of one STAS field from the extra order fields it carries: each field's value
     * is written at the field's index, cut to its length, with spaces in any gap. For example
     * "AB" at index 0 and "C" at index 3 give "AB C".
     *
     * @return the text, or null when no extra order field of that STAS field has a value
     */
    private String getStasFieldValue(String stasField) {
        // No extra order fields means no value at all, not an empty string.
        if (extraOrderFields == null) {
            return null;
        }
        StringBuilder sb = null;
        for (ExtraOrderField field : extraOrderFields) {
            String value = field.getValue();
            // Fields with a null value, or belonging to another STAS field, are skipped and do not
            // start the text.
            if (value == null || !stasField.equals(field.getStasField())) {
                continue;
            }
            // Created only on the first matching value, so the result stays null until then. A
            // matching empty value gives an empty string.
            if (sb == null) {
                sb = new StringBuilder();
            }
            // The length must not be negative, or substring throws. "ABCD" with length 2 writes
            // "AB".
            if (value.length() > field.getLength()) {
                value = value.substring(0, field.getLength());
            }
            // The index must not be negative, or replace throws. Spaces fill the gap up to the
            // index.
            int start = field.getIndex();
            while (sb.length() < start) {
                sb.append(' ');
            }
            // Overwrites existing text and appends the rest, so later fields win where they
            // overlap. "ABCD" with "xy" at 1 gives "AxyD"; "AB" with "xyz" at 1 gives "Axyz".
            int end = Math.min(start + value.length(), sb.length());
            sb.replace(start, end, value);
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * @return the algo values to send; never null
     */
    public Collection<AlgoValue> getAlgoValues() {
        // Returns the live list, so anything added to it is sent too.
        return algoValues;
    }

    public void addAlgoValue(AlgoValue value) {
        algoValues.add(value);
    }

    /**
     * @return the sender location to send, or null for the session's
     */
    public String getSenderLocationID() {
        return senderLocationID;
    }

    public void setSenderLocationID(String senderLocationID) {
        this.senderLocationID = senderLocationID;
    }

    /**
     * @return the APIM to send, or null for the session's
     */
    public Apim getApim() {
        return apim;
    }

    public void setApim(Apim apim) {
        this.apim = apim;
    }

    public String getAutomatedPriceInjectionModelUser() {
        return automatedPriceInjectionModelUser;
    }

    public void setAutomatedPriceInjectionModelUser(String automatedPriceInjectionModelUser) {
        this.automatedPriceInjectionModelUser = automatedPriceInjectionModelUser;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public String getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(String timeInForce) {
        this.timeInForce = timeInForce;
    }

    /**
     * @return the amendment for the second order of an OCO; when none was set, an amendment that
     *         changes nothing
     */
    public OrderAmendment getOcoOrder2Amendment() {
        // With none set, each call builds a new amendment, so changes made to it are lost. Set one
        // to keep them.
        return ocoOrder2Amendment != null ? ocoOrder2Amendment : new OrderAmendment();
    }

    public void setOcoOrder2Amendment(OrderAmendment ocoOrder2Amendment) {
        this.ocoOrder2Amendment = ocoOrder2Amendment;
    }
}

package com.peltalor.api;

import java.util.Date;

/**
 * An order amendment with the extra fields a gateway or another system passes through to the
 * host: raw prices, references to other systems' ids, inter-commodity spread leg prices and the
 * exchange's account fields.
 */
public class ExtendedOrderAmendment extends OrderAmendment {

    /**
     * Every extra field starts null, and no setter checks or converts its value.
     */
    private String clientID;
    /**
     * Kept as text rather than a Price, so the sender's notation stays as written.
     */
    private String rawPrice;
    private String rawPrice2;
    private String executionID;
    private String esaRef;
    private String parentID;
    /**
     * Both leg prices stay null unless set, even on orders that are not inter-commodity spreads.
     */
    private Price icsNearLegPrice;
    private Price icsFarLegPrice;
    private Price ydspAudit;
    private String exchangeAccountClass;
    private String backOfficeID;
    private String badgeNumber;

    /**
     * The arguments are those of {@link OrderAmendment}.
     */
    public ExtendedOrderAmendment(TraderAccount traderAccount, Price price, Price price2, int lots,
                                  int openClose, Date goodTillDate, String reference) {
        // An amendment takes no side, tradable or order type; those stay with the order being
        // amended.
        super(traderAccount, price, price2, lots, openClose, goodTillDate, reference);
    }

    /**
     * @return the client's id for the order, or null
     */
    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * @return the price as the sender wrote it, sent alongside the API price, or null
     */
    public String getRawPrice() {
        return rawPrice;
    }

    public void setRawPrice(String rawPrice) {
        this.rawPrice = rawPrice;
    }

    /**
     * @return the second price as the sender wrote it, or null
     */
    public String getRawPrice2() {
        return rawPrice2;
    }

    public void setRawPrice2(String rawPrice2) {
        this.rawPrice2 = rawPrice2;
    }

    public String getExecutionID() {
        return executionID;
    }

    public void setExecutionID(String executionID) {
        this.executionID = executionID;
    }

    /**
     * @return the associated RFQ id, or null
     */
    public String getEsaRef() {
        return esaRef;
    }

    public void setEsaRef(String esaRef) {
        this.esaRef = esaRef;
    }

    /**
     * @return the id of the parent order, or null
     */
    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    /**
     * @return the near leg price of an inter-commodity spread, or null
     */
    public Price getIcsNearLegPrice() {
        return icsNearLegPrice;
    }

    public void setIcsNearLegPrice(Price icsNearLegPrice) {
        this.icsNearLegPrice = icsNearLegPrice;
    }

    /**
     * @return the far leg price of an inter-commodity spread, or null
     */
    public Price getIcsFarLegPrice() {
        return icsFarLegPrice;
    }

    public void setIcsFarLegPrice(Price icsFarLegPrice) {
        this.icsFarLegPrice = icsFarLegPrice;
    }

    /**
     * @return yesterday's settlement price, sent for audit, or null
     */
    public Price getYdspAudit() {
        return ydspAudit;
    }

    public void setYdspAudit(Price ydspAudit) {
        this.ydspAudit = ydspAudit;
    }

    /**
     * @return the exchange account class given here, or else the one written by the extra order fields
     */
    @Override
    public String getExchangeAccountClass() {
        // A value set here wins over the extra order fields, even an empty string. Only null falls
        // through to the superclass.
        return exchangeAccountClass != null ? exchangeAccountClass : super.getExchangeAccountClass();
    }

    /**
     * Passing null brings back the value from the extra order fields.
     */
    public void setExchangeAccountClass(String exchangeAccountClass) {
        this.exchangeAccountClass = exchangeAccountClass;
    }

    /**
     * @return the back office id given here, or else the one written by the extra order fields
     */
    @Override
    public String getBackOfficeID() {
        // The same rule applies: a non-null back office id here hides the one from the extra order
        // fields.
        return backOfficeID != null ? backOfficeID : super.getBackOfficeID();
    }

    public void setBackOfficeID(String backOfficeID) {
        this.backOfficeID = backOfficeID;
    }

    /**
     * @return the badge number given here, or else the one written by the extra order fields
     */
    @Override
    public String getBadgeNumber() {
        // The same rule applies to the badge number: only null falls back to the superclass.
        return badgeNumber != null ? badgeNumber : super.getBadgeNumber();
    }

    public void setBadgeNumber(String badgeNumber) {
        this.badgeNumber = badgeNumber;
    }
}

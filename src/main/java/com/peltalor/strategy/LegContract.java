package com.peltalor.strategy;

/**
 * The contract traded by one leg of a strategy template: exchange, commodity, contract date, leg
 * type and, for options, the strike.
 */
public class LegContract {

    private String exchange;
    private String exchangeIsoCode;
    private String commodity;
    private String commodityName;
    private String underlyingCommodity;
    /**
     * The date is stored unparsed, so any of the three forms can be held here.
     */
    private String date;
    private LegType legType;
    private String strike;

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setExchangeIsoCode(String exchangeIsoCode) {
        this.exchangeIsoCode = exchangeIsoCode;
    }

    /**
     * @return the commodity code
     */
    public String getCommodity() {
        return commodity;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    /**
     * Sets the commodity code of an option leg's underlying.
     */
    public void setUnderlyingCommodity(String underlyingCommodity) {
        this.underlyingCommodity = underlyingCommodity;
    }

    /**
     * @return the contract date as set: an external maturity code, a yyyyMMdd date or an LME
     *         rolling prompt (TOM, CASH, 3M)
     */
    public String getDateRawString() {
        // The value is returned exactly as set. Callers must tell the forms apart themselves.
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public LegType getLegType() {
        return legType;
    }

    public void setLegType(LegType legType) {
        // Nothing ties the strike to the leg type. setStrike accepts a value for any leg.
        this.legType = legType;
    }

    /**
     * @return the raw strike string of an option leg, null for other legs
     */
    public String getStrike() {
        return strike;
    }

    /**
     * The strike is stored as a raw string, so its original format is kept.
     */
    public void setStrike(String strike) {
        this.strike = strike;
    }
}

package com.peltalor.stas;

/**
 * Represents a price update notification from the server.
 */
public class PriceUpdate extends AbstractStasObject {
    /**
     * Message id used both by the base constructor and the handler below.
     */
    public static final String ID = "PRICE_UPDATE";

    /** Price update related sots */
    public static final String
        COMPOSITE = "Comp",
        HIGH = "High",
        LOW = "Low",
        OPEN = "Open",
        CLOSE = "Close",
        INDICIVITE_VOL = "IndVol",
        REF_PRICE = "RefPrice",
        NARIYUKI = "Nariyuki",
        IMPLIED_BID = "ImpliedBid",
        IMPLIED_ASK = "ImpliedAsk",
        IMPLIED_BID_VOL = "ImpliedBidVol",
        IMPLIED_ASK_VOL = "ImpliedAskVol",
        RFQ_VOL = "RfqVol",
        MARKET_STATUS = "MarketStatus",
        PATS_SETTLEMENT = "Psp",
        UPPER_LIMIT = "UpperLimit",
        LOWER_LIMIT = "LowerLimit",
        TICK_DISTANCE = "TickDist",
        YSDP = "Ydsp",
        TSP = "Tsp",
        INT_MINUTE_MARKET = "IntMinuteMarket",
        FINAL_MINUTE_MARKET = "FinalMinuteMarket",
        EFP_TRADE_VOL = "EfpTradeVol",
        EFS_TRADE_VOL = "EfsTradeVol",
        BLOCK_TRADE_VOL = "BlockTradeVol",
        EFP_CUMULATIVE_VOL = "EfpCumulativeVol",
        EFS_CUMULATIVE_VOL = "EfsCumulativeVol",
        BLOCK_CUMULATIVE_VOL = "BlockCumulativeVol";

    /**
     * The {@link MessageHandler} that may be used to map between {@link PriceUpdate} and
     * its server side message representation.
     */
    public static final MessageHandler<PriceUpdate> MESSAGE_HANDLER =
            new DefaultMessageHandler<>(
            PriceUpdate.class, null, ID);


    /**
     * Creates a new empty {@link PriceUpdate}.
     */
    public PriceUpdate() {
        super(ID);
    }

    /**
     * @return the exchange identifier for this price update.
     */
    public String getExchange() {
        // Exchange, commodity and contract date use the same "Ex", "C" and "CD" keys as
        // PriceChange and PrismLeg.
        return getValue("Ex");
    }

    /**
     * Sets the exchange identifier for this price update.
     * @param value the exchange
     */
    public void setExchange(String value) {
        setValue("Ex", value);
    }

    /**
     * @return the commodity for this price update.
     */
    public String getCommodity() {
        return getValue("C");
    }

    /**
     * Sets the commodity for this price update.
     * @param value the commodity
     */
    public void setCommodity(String value) {
        setValue("C", value);
    }

    /**
     * @return the contract date for this price update.
     */
    public String getContractDate() {
        return getValue("CD");
    }

    /**
     * Sets the contract date for the price update
     * @param value the new contract date for this
     * price update
     */
    public void setContractDate(String value) {
        setValue("CD", value);
    }


    /**
     * Gets the block cumulative volume.
     *
     * @return the current block cumulative volume for the commodity and contract date.
     */
    public String getBlockCumulativeVolume() {
        return getValue(BLOCK_CUMULATIVE_VOL);
    }

    /**
     * Sets the block cumulative volume.
     *
     * @param value the current block cumulative volume for the commodity and contract date.
     */
    public void setBlockCumulativeVolume(String value) {
        setValue(BLOCK_CUMULATIVE_VOL, value);
    }

    /**
     * Gets the volume traded for Block order type.
     * @return the volume traded for Block order type.
     */
    public String getBlockTradeVolume() {
        return getValue(BLOCK_TRADE_VOL);
    }

    /**
     * Sets the volume traded for Block order type.
     * @param value the volume traded for Block order type.
     */
    public void setBlockTradeVolume(String value) {
        setValue(BLOCK_TRADE_VOL, value);
    }

    /**
     * @return true for composite instument, false for non-composite
     */
    public boolean isCompositeMessage() {
        // Composite flag read through the yes/no helper under the "Comp" key.
        return getYesNoValue(COMPOSITE);
    }

    /**
     * Sets the composite flag for this instrument.
     *
     * @param value if <code>true</code> this price update
     * will be composite, otherwise it will be non-composite.
     */
    public void setCompositeMessage(boolean value) {
        setYesNoValue(
            COMPOSITE, value);
    }

    /** Gets the closing price
     * @return the closing price
     **/
    public String getClose() {
        return getValue(CLOSE);
    }

    /**
     * Sets the closing price
     * @param value the closing price
     */
    public void setClose(String value) {
        setValue(CLOSE, value);
    }


    /** Gets the EFP cumulative volume
     * @return the EFP cumulative volume
     **/
    public String getEfpCumulativeVol() {
        return getValue(EFP_CUMULATIVE_VOL);
    }

    /**
     * Sets the EFP cumulative volume
     * @param value the EFP cumulative volume
     */
    public void setEfpCumulativeVol(String value) {
        setValue(EFP_CUMULATIVE_VOL, value);
    }

    /** Gets the EFP trade volume
     * @return the EFP trade volume
     **/
    public String getEfpTradeVol() {
        return getValue(EFP_TRADE_VOL);
    }

    /**
     * Sets the EFP trade volume
     * @param value the EFP trade volume
     */
    public void setEfpTradeVol(String value) {
        setValue(EFP_TRADE_VOL, value);
    }

    /** Gets the EFS cumulative volume
     * @return the EFS cumulative volume
     **/
    public String getEfsCumulativeVol() {
        return getValue(EFS_CUMULATIVE_VOL);
    }

    /**
     * Sets the EFS cumulative volume
     * @param value the EFS cumulative volume
     */
    public void setEfsCumulativeVol(String value) {
        setValue(EFS_CUMULATIVE_VOL, value);
    }

    /** Gets the EFS trade volume
     * @return the EFS trade volume
     **/
    public String getEfsTradeVol() {
        return getValue(EFS_TRADE_VOL);
    }

    /**
     * Sets the EFS trade volume
     * @param value the EFS trade volume
     */
    public void setEfsTradeVol(String value) {
        setValue(EFS_TRADE_VOL, value);
    }

    /** Gets the final minute market depth
     * @return the final minute market depth
     **/
    public String getFinalMinuteMarket() {
        return getValue(FINAL_MINUTE_MARKET);
    }

    /**
     * Sets the final minute market depth
     * @param value the final minute market depth
     */
    public void setFinalMinuteMarket(String value) {
        setValue(FINAL_MINUTE_MARKET, value);
    }


    /** Gets the high price for the contract
     * @return the high price for the contract
     **/
    public String getHigh() {
        return getValue(HIGH);
    }

    /**
     * Sets the high price for the contract
     * @param value the high price for the contract
     */
    public void setHigh(String value) {
        setValue(HIGH, value);
    }

    /** Gets the implied ask price for the contract.
     * @return the implied ask price for the contract.
     **/
    public String getImpliedAsk() {
        return getValue(IMPLIED_ASK);
    }

    /**
     * Sets the implied ask price for the contract.
     * @param value the implied ask price for the contract.
     */
    public void setImpliedAsk(String value) {
        setValue(IMPLIED_ASK, value);
    }

    /** Gets the implied ask volume in contracts.
     * @return the implied ask volume in contracts.
     **/
    public String getImpliedAskVol() {
        return getValue(IMPLIED_ASK_VOL);
    }

    /**
     * Sets the implied ask volume in contracts.
     * @param value the implied ask volume in contracts.
     */
    public void setImpliedAskVol(String value) {
        setValue(IMPLIED_ASK_VOL, value);
    }

    /** Gets the implied bid price for the contract.
     * @return the implied bid price for the contract.
     **/
    public String getImpliedBid() {
        return getValue(IMPLIED_BID);
    }

    /**
     * Sets the implied bid price for the contract.
     * @param value the implied bid price for the contract.
     */
    public void setImpliedBid(String value) {
        setValue(IMPLIED_BID, value);
    }

    /** Gets the implied bid volume.
     * @return the implied bid volume.
     **/
    public String getImpliedBidVol() {
        return getValue(IMPLIED_BID_VOL);
    }

    /**
     * Sets the implied bid volume
     * @param value the implied bid volume
     */
    public void setImpliedBidVol(String value) {
        setValue(IMPLIED_BID_VOL, value);
    }

    /** Gets the indicative volume in contracts
     * @return the indicative volume in contracts
     **/
    public String getIndicitiveVolume() {
        return getValue(INDICIVITE_VOL);
    }

    /**
     * Sets the indicative volume in contracts
     * @param value the indicative volume in contracts
     */
    public void setIndicitiveVol(String value) {
        setValue(INDICIVITE_VOL, value);
    }

    /** Gets the interim minute market depth data..
     * @return the interim minute market depth data.
     **/
    public String getIntMinuteMarket() {
        return getValue(INT_MINUTE_MARKET);
    }

    /**
     * Sets the interim minute market depth data.
     * @param value the interim minute market depth data.
     */
    public void setIntMinuteMarket(String value) {
        setValue(INT_MINUTE_MARKET, value);
    }

    /** Gets the low price for the contract
     * @return the low price for the contract
     **/
    public String getLow() {
        return getValue(LOW);
    }

    /**
     * Sets the low price for the contract
     * @param value the low price for the contract
     */
    public void setLow(String value) {
        setValue(LOW, value);
    }


    /** Gets the Lower limit on price movement for the contract
     * @return the Lower limit on price movement for the contract
     **/
    public String getLowerLimit() {
        return getValue(LOWER_LIMIT);
    }

    /**
     * Sets the Lower limit on price movement for the contract
     * @param value the Lower limit on price movement for the contract
     */
    public void setLowerLimit(String value) {
        setValue(LOWER_LIMIT, value);
    }


    /** Gets the market's current state
     * @return the market's current state
     **/
    public String getMarketStatus() {
        return getValue(MARKET_STATUS);
    }

    /**
     * Sets the market's current state
     * @param value the market's current state
     */
    public void setMarketStatus(String value) {
        setValue(MARKET_STATUS, value);
    }

    /** Gets the Nariyuki adjustment
     * @return the Nariyuki adjustment
     **/
    public String getNariyuki() {
        return getValue(NARIYUKI);
    }

    /**
     * Sets the Nariyuki adjustment
     * @param value the Nariyuki adjustment
     */
    public void setNariyuki(String value) {
        setValue(NARIYUKI, value);
    }


    /** Gets the PATS settlement price
     * @return the PATS settlement price
     **/
    public String getPatsSettlement() {
        return getValue(PATS_SETTLEMENT);
    }

    /**
     * @return Gets the open value for the commodity and contract date.
     */
    public String getOpen() {
        return getValue(OPEN);
    }

    /**
     * Sets the open value for this price update.
     *
     * @param value the new open value
     */
    public void setOpen(String value) {
        setValue(OPEN, value);
    }

    /**
     * Sets the PATS settlement price
     * @param value the PATS settlement price
     */
    public void setPatsSettlement(String value) {
        setValue(PATS_SETTLEMENT, value);
    }

    /** Gets the reference price for the contract
     * @return the reference price for the contract
     **/
    public String getRefPrice() {
        return getValue(REF_PRICE);
    }

    /**
     * Sets the reference price for the contract
     * @param value the reference price for the contract
     */
    public void setRefPrice(String value) {
        setValue(REF_PRICE, value);
    }

    /** Gets the RFQ volume
     * @return the RFQ volume
     **/
    public String getRfqVolume() {
        return getValue(RFQ_VOL);
    }

    /**
     * Sets the RFQ volume
     * @param value the RFQ volume
     */
    public void setRfqVolume(String value) {
        setValue(RFQ_VOL, value);
    }


    /** Gets the tick distance to next price level.
     * @return the tick distance to next price level.
     **/
    public String getTickDistance() {
        return getValue(TICK_DISTANCE);
    }

    /**
     * Sets the tick distance to next price level.
     * @param value the tick distance to next price level.
     */
    public void setTickDistance(String value) {
        setValue(TICK_DISTANCE, value);
    }


    /** Gets Today's settlement price
     * @return Today's settlement price
     **/
    public String getTodaysSettlementPrice() {
        // Today's settlement uses "Tsp"; yesterday's uses "Ydsp" via YSDP.
        return getValue(TSP);
    }

    /**
     * Sets Today's settlement price
     * @param value the Today's settlement price
     */
    public void setTodaysSettlementPrice(String value) {
        setValue(TSP, value);
    }

    /** Gets the Upper limit on price movement for the contract
     * @return the Upper limit on price movement for the contract
     **/
    public String getUpperLimit() {
        return getValue(UPPER_LIMIT);
    }

    /**
     * Sets the Upper limit on price movement for the contract
     * @param value the Upper limit on price movement for the contract
     */
    public void setUpperLimit(String value) {
        setValue(UPPER_LIMIT, value);
    }


    /** Gets the Settlement price from yesterday
     * @return the Settlement price from yesterday
     **/
    public String getYesterdaysSettlementPrice() {
        return getValue(YSDP);
    }

    /**
     * Sets the Settlement price from yesterday
     * @param value the Settlement price from yesterday
     */
    public void setYesterdaysSettlementPrice(String value) {
        setValue(YSDP, value);
    }


}

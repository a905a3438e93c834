package com.peltalor.stas;

/**
 * Represents part, or a <i>leg</i>, of a prism template .
 */
public class PrismLeg extends AbstractStasObject {

    /**
     * Creates a new empty {@link PrismLeg}.
     */
    public PrismLeg() {
        // "Dummy" id because a leg travels only as a sub-message inside a PrismTemplate, never on
        // its own.
        super("Dummy");
    }

    /**
     * Package-private; used by PrismTemplate.getPrismLegs to copy a sub-message's fields into a
     * leg.
     */
    PrismLeg(StasMessage message) {
        super("Dummy");
        setValues(message, null);
    }

    /**
     * @return <code>true</code> if the state of the leg is principal.
     */
    public boolean isPrincipal() {
        return getYesNoValue("Principal");
    }

    /**
     * Sets the state of this leg to be principal.
     * @param principal the state to set.
     */
    public void setPrincipal(boolean principal) {
        setYesNoValue("Principal", principal);
    }

    /**
     * @return Gets the exchange identifer for the leg of the prism.
     */
    public String getExchange() {
        return getValue("Ex");
    }

    /**
     * Sets the exchange identifier of the leg of the prism.
     * @param exchange the exchange id
     */
    public void setExchange(String exchange) {
        setValue("Ex", exchange);
    }

    /**
     * @return Gets the commodity for this leg of the prism.
     */
    public String getCommodity() {
        return getValue("C");
    }

    /**
     * Sets the commodity for this leg of the prism
     * @param commodity the commodity
     */
    public void setCommodity(String commodity) {
        setValue("C", commodity);
    }

    /**
     * @return Gets the contract date for this leg of the prism.
     */
    public String getContractDate() {
        return getValue("CD");
    }

    /**
     * Sets the contract date for this leg of the prism.
     * @param date the new contract date
     */
    public void setContractDate(String date) {
        setValue("CD", date);
    }

    /**
     * @return Returns the side for this leg.
     */
    public OrderSide getSide() {
         // Unlike PriceChange, side goes through the shared getSideValue helper.
         return getSideValue("BS");
    }

    /**
     * Sets the {@link OrderSide} for this leg.
     * @param side the order side
     */
    public void setSide(OrderSide side) {
        setSideValue("BS", side);
    }

    /**
     * @return Returns the order volume ratio for this leg of the prism.
     */
    public int getVolumeRatio() {
        // Integer fields here default to 0 when absent, so a missing value reads as zero.
        return getIntValue("VolumeRatio", 0);
    }

    /**
     * Sets the order volume ratio for this leg.
     * @param volumeRatio the volume ratio
     */
    public void setVolumeRatio(int volumeRatio) {
        setIntValue("VolumeRatio", volumeRatio);
    }

    /**
     * @return Return the price ratio.
     */
    public double getPriceRatio() {
        // Missing price ratio reads as 0.0.
        return getDoubleValue("PriceRatio", 0.0);
    }

    /**
     * Sets the price ratio.
     * @param priceRatio the new price ratio
     */
    public void setPriceRatio(double priceRatio) {
        setDoubleValue("PriceRatio", priceRatio);
    }

    /**
     * @return Returns the order type for the leg.
     */
    public int getLegOrderType() {
        // Same "LegOrderType" key as getOrderType; the two pairs of accessors are interchangeable.
        return getIntValue("LegOrderType", 0);
    }

    /**
     * Sets the order type for the leg.
     * @param legOrderType the new order type
     */
    public void setLegOrderType(int legOrderType) {
        setIntValue("LegOrderType", legOrderType);
    }

    /**
     * @return Returns the leg volume protection.
     */
    public int getVolumeProtection() {
        return getIntValue("VolumeProtection", 0);
    }

    /**
     * Sets the leg volume protection.
     * @param volumeProtection the new volume protection
     */
    public void setVolumeProtection(int volumeProtection) {
        setIntValue("VolumeProtection", volumeProtection);
    }

    /**
     * @return Returns <code>true</code> if the price for this leg is
     * calculated using implied orders or physical orders.
     */
    public boolean isUseImplied() {
        return getYesNoValue(
                "UseImplied");
    }

    /**
     * Sets the state to determine if the price for this leg is calculated
     * using implied orders or physical orders.
     * @param useImplied the use implied state
     */
    public void setUseImplied(boolean useImplied) {
        setYesNoValue(
                "UseImplied",
                useImplied);
    }

    /**
     * @return Returns the offset in ticks for this leg of the prism.
     */
    public int getOffsetTicks() {
        return getIntValue("OffsetTicks", 0);
    }

    /**
     * Sets the offset in ticks for this leg of the prism.
     * @param offsetTicks the number of ticks
     */
    public void setOffsetTicks(int offsetTicks) {
        setIntValue("OffsetTicks", offsetTicks);

    }

    /**
     * @return Returns the hot zone recalculation for this leg.
     */
    public int getHotZoneRecalc() {
        return getIntValue("HotZoneRecalc", 0);
    }

    /**
     * Sets the hot zone recalculation for this leg.
     * @param hotZoneRecalc the new hot zone recalc
     */
    public void setHotZoneRecalc(int hotZoneRecalc) {
        setIntValue("HotZoneRecalc", hotZoneRecalc);
    }

    /**
     * @return Return the calculation for the cold zone recalculation for
     * this leg.
     */
    public int getColdZoneRecalc() {
        return getIntValue("ColdZoneRecalc", 0);
    }

    /**
     * Sets the cold zone recalculation for this leg.
     *
     * @param coldZoneRecalc the new zone recalc
     */
    public void setColdZoneRecalc(int coldZoneRecalc) {
        setIntValue("ColdZoneRecalc", coldZoneRecalc);
    }

    /**
     * @return Returns the current rounding state for the leg.
     */
    public String getRounding() {
        return getValue("Rounding");
    }

    /**
     * Sets the current rounding state.
     * @param rounding the new rounding state
     */
    public void setRounding(String rounding) {
        setValue("Rounding", rounding);
    }

    /**
     * @return Returns the leg number.
     */
    public int getLegNumber() {
        // Defaults to -1, not 0, so an unset leg number is distinguishable from a real one.
        return getIntValue("Leg", -1);
    }

    /**
     * Sets the leg number.
     * @param legNumber the new leg number
     */
    public void setLegNumber(int legNumber) {
        setIntValue("Leg", legNumber);
    }

    /**
     * @return Returns the trader account name associated with this prism leg.
     */
    public String getTraderAccount() {
        return getValue("TA");
    }

    /**
     * Sets the trader account name associated with this prism leg.
     * @param traderAccount the new trader account
     */
    public void setTraderAccount(String traderAccount) {
        setValue("TA", traderAccount);
    }

    /**
     * Return the user name associated with this prism leg.
     */
    public String getUserName() {
        return getValue("Usr");
    }

    /**
     * Sets the username associated with this prism leg.
     * @param username the new username
     */
    public void setUserName(String username) {
        setValue("Usr", username);
    }

    /**
     * Returns the leg order type.
     */
    public int getOrderType() {
        // Alias of getLegOrderType; writes through either pair affect the same field.
        return getIntValue("LegOrderType", 0);
    }

    /**
     * Sets the leg order type.
     */
    public void setOrderType(int orderTypeId) {
        setIntValue("LegOrderType", orderTypeId);
    }


}

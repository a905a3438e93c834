package com.peltalor.api;

/**
 * One leg of a Prism strategy: a tradable, its side and ratios, the order type used on it and how
 * its orders are worked. A principal leg is worked actively; a shadow leg follows fills on the
 * principal legs.
 */
public class PrismStrategyLeg implements StrategyLeg, Cloneable {

    private String tradableCode;
    /**
     * setTradableCode leaves this field as it was; code and tradable match only if both are set.
     */
    private Tradable tradable;
    private BuySell buySell;
    private boolean principal;
    private int legNumber;
    private int volumeRatio;
    private double priceRatio;
    private int orderType;
    private int volumeProtection;
    private boolean usesImplied;
    private int offsetTicks;
    private int hotZoneRecalc;
    private int coldZoneRecalc;
    /**
     * A new leg rounds to the nearest tick until told otherwise.
     */
    private RoundingPreferences roundingPreference = RoundingPreferences.ROUND_NEAREST;
    private TraderAccount traderAccount;

    /**
     * @param tradableCode the code of the leg's tradable
     */
    public PrismStrategyLeg(String tradableCode) {
        this.tradableCode = tradableCode;
    }

    public String getTradableCode() {
        return tradableCode;
    }

    public void setTradableCode(String tradableCode) {
        this.tradableCode = tradableCode;
    }

    /**
     * @return the leg's tradable, or null when its code could not be resolved
     */
    @Override
    public Tradable getTradable() {
        return tradable;
    }

    public void setTradable(Tradable tradable) {
        this.tradable = tradable;
    }

    @Override
    public BuySell getBuySell() {
        return buySell;
    }

    public void setBuySell(BuySell buySell) {
        this.buySell = buySell;
    }

    /**
     * @return true for a principal leg, false for a shadow leg
     */
    public boolean isPrincipal() {
        return principal;
    }

    public void setIsPrincipal(boolean principal) {
        this.principal = principal;
    }

    /**
     * @return the position of the leg in the strategy, counted from 0
     */
    public int getLegNumber() {
        return legNumber;
    }

    public void setLegNumber(int legNumber) {
        this.legNumber = legNumber;
    }

    @Override
    public int getVolumeRatio() {
        return volumeRatio;
    }

    public void setVolumeRatio(int volumeRatio) {
        this.volumeRatio = volumeRatio;
    }

    /**
     * Prism legs are weighted by their ratios only.
     *
     * @return 0
     */
    @Override
    public int getDelta() {
        // The value is constant, whatever the ratios.
        return 0;
    }

    /**
     * @return the weight of the leg's price in the strategy's price
     */
    public double getPriceRatio() {
        return priceRatio;
    }

    public void setPriceRatio(double priceRatio) {
        this.priceRatio = priceRatio;
    }

    /**
     * @return the id of the order type used for the leg's orders
     */
    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getVolumeProtection() {
        return volumeProtection;
    }

    public void setVolumeProtection(int volumeProtection) {
        this.volumeProtection = volumeProtection;
    }

    /**
     * @return true if implied prices of the leg are used
     */
    public boolean getUsesImplied() {
        return usesImplied;
    }

    public void setUsesImplied(boolean usesImplied) {
        this.usesImplied = usesImplied;
    }

    /**
     * @return the ticks the leg's orders are placed away from the price worked out for them
     */
    public int getOffsetTicks() {
        return offsetTicks;
    }

    public void setOffsetTicks(int offsetTicks) {
        this.offsetTicks = offsetTicks;
    }

    public int getHotZoneRecalc() {
        return hotZoneRecalc;
    }

    public void setHotZoneRecalc(int hotZoneRecalc) {
        this.hotZoneRecalc = hotZoneRecalc;
    }

    public int getColdZoneRecalc() {
        return coldZoneRecalc;
    }

    public void setColdZoneRecalc(int coldZoneRecalc) {
        this.coldZoneRecalc = coldZoneRecalc;
    }

    /**
     * @return how the leg's prices are rounded to its tick grid
     */
    public RoundingPreferences getRoundingPreference() {
        return roundingPreference;
    }

    /**
     * @param rounding the name of a {@link RoundingPreferences} constant; an empty or unknown name
     *            keeps rounding to the nearest tick
     */
    public void setRoundingPreference(String rounding) {
        // Resetting first means a null or unknown name falls back to nearest, rather than keeping
        // the previous choice.
        roundingPreference = RoundingPreferences.ROUND_NEAREST;
        if (rounding != null) {
            for (RoundingPreferences rp : RoundingPreferences.values()) {
                // The match is exact and case-sensitive after trimming, so "round_nearest" is
                // unknown. Constant names are unique, so at most one matches.
                if (rp.name().equals(rounding.trim())) {
                    roundingPreference = rp;
                }
            }
        }
    }

    /**
     * @return the account the leg's orders are placed for, or null for the strategy order's
     */
    public TraderAccount getTraderAccount() {
        return traderAccount;
    }

    public void setTraderAccount(TraderAccount traderAccount) {
        this.traderAccount = traderAccount;
    }

    /**
     * @return a copy of the leg, sharing its tradable and account
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: tradable, side and account are shared, and the other fields are
        // primitives, strings or enum constants. Because the class is Cloneable, this never
        // throws.
        return super.clone();
    }
}

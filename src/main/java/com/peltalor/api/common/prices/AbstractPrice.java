package com.peltalor.api.common.prices;

import com.peltalor.api.Price;

/**
 * Base of the API's prices: a value in points, a volume, the price type slot it was stored in,
 * whether it moved from the price it replaced, and its age.
 * <p>
 * A new price starts with the global age count; while its age count equals the global one the
 * price counts as recently changed. Once it is older than that many seconds it is reset to 0
 * (see {@link #resetAgeCount()}).
 */
public abstract class AbstractPrice implements Price {

    /** Seconds a price counts as recent unless the session sets another limit. */
    private static final int DEFAULT_AGE_COUNT = 3;

    /** Values closer than this are treated as the same price. */
    private static final double EPSILON = 1e-9;

    /**
     * Read once per price at construction, so a new limit applies only to prices made after it is
     * set.
     */
    private static volatile int globalAgeCount = DEFAULT_AGE_COUNT;

    private final double price;
    /** The format the price was made by, or null when it has none. */
    protected final AbstractPriceFormat format;
    private int volume;
    /**
     * -1 until the price is stored in a price type slot.
     */
    private int priceType = -1;
    private boolean implied;
    private boolean indicative;
    /**
     * A new price counts as moved until setDirection compares it with the one it replaces.
     */
    private boolean moved = true;
    private long changeTime = System.currentTimeMillis();
    private int ageCount = globalAgeCount;

    protected AbstractPrice(double price, AbstractPriceFormat format) {
        this.price = price;
        this.format = format;
    }

    /**
     * @return the age count given to new prices, which is also the number of seconds a price
     *         stays recent
     */
    public static int getGlobalAgeCount() {
        return globalAgeCount;
    }

    public static void setGlobalAgeCount(int ageCount) {
        globalAgeCount = ageCount;
    }

    public double getPrice() {
        return price;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setImpliedFlag(boolean implied) {
        this.implied = implied;
    }

    public void setIndicativeFlag(boolean indicative) {
        this.indicative = indicative;
    }

    /**
     * Compares this price with the one it replaces; a price with nothing before it counts as
     * moved.
     */
    public void setDirection(Price previous) {
        moved = previous == null || compareTo(previous) != 0;
    }

    public boolean hasPriceMoved() {
        return moved;
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    public int getAgeCount() {
        return ageCount;
    }

    /** Marks the price as no longer recent. */
    public void resetAgeCount() {
        ageCount = 0;
    }

    /**
     * The number of ticks this price lies above the other one, negative when it lies below.
     * Without a tick size the difference is counted in whole points.
     */
    public int getPriceOffset(Price other) {
        double tick = format != null ? format.getTickIncrement() : 0;
        double diff = getPrice() - other.getPrice();
        // E.g. with a tick of 0.25, 98.75 against 98.25 gives 0.5 / 0.25 = 2 ticks; without a
        // tick, a difference of 1.6 points gives 2.
        return (int) Math.round(tick > 0 ? diff / tick : diff);
    }

    /**
     * @return the price as text in its format's form
     */
    public abstract String getStringValue();

    /**
     * Prices without separators or digit groups give their plain text whatever is asked.
     */
    public String getStringValue(boolean localised, boolean grouped) {
        return getStringValue();
    }

    public int compareTo(Price other) {
        double diff = getPrice() - other.getPrice();
        // Values within 1e-9 of each other compare as equal, so binary noise from arithmetic does
        // not make a price look moved.
        if (Math.abs(diff) < EPSILON) {
            return 0;
        }
        return diff < 0 ? -1 : 1;
    }

    /**
     * Prices are equal when their values are; volume, type and flags do not count.
     */
    @Override
    public boolean equals(Object obj) {
        // Any Price implementation can be equal to this one, since only getPrice() is compared.
        return obj instanceof Price && compareTo((Price) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the value in steps of 1e-8, e.g. 98.25 gives 9,825,000,000 units, then folds the
        // long's two halves into an int.
        long units = Math.round(getPrice() / (EPSILON * 10));
        return (int) (units ^ (units >>> 32));
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}

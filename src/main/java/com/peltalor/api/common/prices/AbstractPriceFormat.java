package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.Tradable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Turns prices into text and back for one number of ticks per point and one tick size (the
 * smallest price step, in points).
 * <p>
 * Ticks per point that are a power of ten give a {@link DecimalPriceFormat}: prices read as plain
 * decimals with as many places as a tick needs, e.g. "98.25". Any other number of ticks per point
 * gives a fractional format: whole points, an apostrophe and the numerator in ticks per point,
 * padded to the width of the largest numerator and followed by the digits of a part tick when the
 * tick size is finer, e.g. "98'16" for 98 16/32 and "98'165" for 98 16.5/32.
 * <p>
 * Reading accepts either form. {@link #formatAPIPrice(Price)} always writes a plain decimal with
 * {@link #getDecimals()} places, the form order messages carry.
 */
public abstract class AbstractPriceFormat implements PriceFormat {

    /** Most decimals a format uses. */
    private static final int MAX_DECIMALS = 9;

    /** Separates whole points from the numerator in the fractional form. */
    private static final char FRACTION_SEPARATOR = '\'';

    protected final int ticksPerPoint;
    protected final double tickSize;
    /** The tradable the format is for, named in parse errors; may be null. */
    protected final Tradable tradable;
    private final int decimals;

    protected AbstractPriceFormat(int ticksPerPoint, double tickSize, Tradable tradable) {
        this.ticksPerPoint = ticksPerPoint;
        this.tickSize = tickSize;
        this.tradable = tradable;
        // Enough places for both one tick of a point and the tick size, e.g. 32 ticks per point
        // (5) with a tick of 0.015625 (6) gives 6.
        this.decimals = Math.max(getNumberOfDecimals(ticksPerPoint), decimalsOf(tickSize));
    }

    /**
     * A decimal format when the ticks per point are a power of ten (or not set), a fractional one
     * otherwise.
     *
     * @param tpp ticks per point
     * @param tickSize smallest price step in points
     * @param tradable the tradable the prices belong to, or null
     */
    public static AbstractPriceFormat getInstance(int tpp, double tickSize, Tradable tradable) {
        // Checked first so that 0, 1 and negative ticks per point get a decimal format;
        // isPowerOfTen returns false for 0.
        if (tpp <= 1 || isPowerOfTen(tpp)) {
            return new DecimalPriceFormat(tpp, tickSize, tradable);
        }
        return new FractionalPriceFormat(tpp, tickSize, tradable);
    }

    /**
     * The number of decimals that show one tick of a point exactly, e.g. 2 for 100 or 4, 5 for 32;
     * 0 for one tick per point or less.
     */
    public static int getNumberOfDecimals(int tpp) {
        if (tpp <= 1) {
            return 0;
        }
        long power = 1;
        // Finds the smallest power of ten that tpp divides, e.g. 100,000 / 32 = 3,125 gives 5;
        // when none up to 10^9 does, as for 3, the cap of 9 is returned.
        for (int n = 0; n <= MAX_DECIMALS; n++) {
            if (power % tpp == 0) {
                return n;
            }
            power *= 10;
        }
        return MAX_DECIMALS;
    }

    private static boolean isPowerOfTen(int value) {
        while (value > 1 && value % 10 == 0) {
            value /= 10;
        }
        return value == 1;
    }

    private static int decimalsOf(double value) {
        if (value <= 0) {
            return 0;
        }
        // Double.toString gives the double's shortest digits, so 0.1 has scale 1; a whole value
        // such as 10.0 strips to 1E+1 with scale -1, hence the floor of 0.
        int scale = new BigDecimal(Double.toString(value)).stripTrailingZeros().scale();
        return Math.min(Math.max(scale, 0), MAX_DECIMALS);
    }

    public int getTicksPerPoint() {
        return ticksPerPoint;
    }

    public double getTickSize() {
        return tickSize;
    }

    /**
     * @return the number of decimals of the plain decimal form
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * The price step used for rounding and tick offsets: the tick size, or one tick of a point
     * when no tick size is set.
     */
    double getTickIncrement() {
        if (tickSize > 0) {
            return tickSize;
        }
        // E.g. no tick size and 32 ticks per point gives 0.03125; with neither set the step is 0
        // and values are left unrounded.
        return ticksPerPoint > 0 ? 1.0 / ticksPerPoint : 0;
    }

    /**
     * Reads a price as the host sends it, in decimal or fractional form.
     *
     * @return the price, or null for null or blank text
     * @throws NumberFormatException when the text is not a price
     */
    public AbstractPrice getAPIPrice(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String s = text.trim();
        double value;
        try {
            value = s.indexOf(FRACTION_SEPARATOR) >= 0 ? parseFraction(s) : new BigDecimal(s).doubleValue();
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Invalid price '" + text + "'"
                    + (tradable != null ? " for " + tradable.getCode() : ""));
        }
        return createPrice(value);
    }

    /**
     * Like {@link #getAPIPrice(String)}, but text that is not a price gives null.
     */
    public AbstractPrice getPriceFor(String text) {
        try {
            return getAPIPrice(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the price on the nearest tick
     */
    public Price getPriceFor(double value) {
        return createPrice(roundToTick(value, RoundingMode.HALF_UP));
    }

    /**
     * A bid is rounded down to a tick and an offer up, so neither is made more aggressive.
     */
    public Price getPriceFor(double value, boolean bid) {
        // E.g. with a tick of 0.25, 98.3 gives a bid of 98.25 and an offer of 98.5.
        return createPrice(roundToTick(value, bid ? RoundingMode.FLOOR : RoundingMode.CEILING));
    }

    /**
     * @param round how to reach the tick grid; {@link RoundingPreferences#ROUND_NEAREST} is the
     *            only preference
     */
    public Price getPriceFor(double value, int volume, RoundingPreferences round) {
        AbstractPrice price = createPrice(roundToTick(value, RoundingMode.HALF_UP));
        price.setVolume(volume);
        return price;
    }

    /**
     * @return the price as a plain decimal with {@link #getDecimals()} places, e.g. "98.50000"
     */
    public String formatAPIPrice(Price price) {
        return toDecimalText(price.getPrice());
    }

    /**
     * @param localised whether the default locale's decimal separator is used
     * @param grouped whether digits are grouped in thousands
     * @return the value in this format's form
     */
    protected abstract String format(double value, boolean localised, boolean grouped);

    protected AbstractPrice createPrice(double value) {
        return new FormattedPrice(value, this);
    }

    /**
     * A decimal with the format's decimals; a format with neither ticks per point nor a tick size
     * keeps the value's own digits.
     */
    protected String toDecimalText(double value) {
        // BigDecimal.valueOf keeps the double's shortest digits, and toPlainString avoids exponent
        // form such as 1E+2.
        return BigDecimal.valueOf(value).setScale(scaleFor(value), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Writes a number with the given places, the locale's separators when localised and thousands
     * groups when grouped.
     */
    protected static String formatNumber(BigDecimal value, int places, boolean localised, boolean grouped) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(
                localised ? Locale.getDefault() : Locale.ROOT));
        format.setGroupingUsed(grouped);
        format.setGroupingSize(3);
        format.setMinimumFractionDigits(places);
        format.setMaximumFractionDigits(places);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /** The decimals to show a value with. */
    protected int scaleFor(double value) {
        if (ticksPerPoint <= 0 && tickSize <= 0) {
            // E.g. 98.125 shows 3 places and 100.0 none, since 1E+2 has scale -2.
            return Math.max(BigDecimal.valueOf(value).stripTrailingZeros().scale(), 0);
        }
        return decimals;
    }

    /**
     * Rounds a value to a whole number of ticks and cuts binary noise to the format's decimals,
     * e.g. 3 ticks of 0.1 give 0.3 rather than 0.30000000000000004.
     */
    private double roundToTick(double value, RoundingMode mode) {
        double tick = getTickIncrement();
        if (tick <= 0) {
            return value;
        }
        // The quotient is cut to 6 places before rounding to whole ticks, so noise such as
        // 392.9999999 counts as 393 and FLOOR or CEILING do not move a tick.
        BigDecimal ticks = BigDecimal.valueOf(value).divide(BigDecimal.valueOf(tick), 6, RoundingMode.HALF_UP)
                .setScale(0, mode);
        // E.g. 98.3 with a tick of 0.25: 393.2 ticks round to 393, giving 98.25 at the format's
        // decimals.
        return ticks.multiply(BigDecimal.valueOf(tick)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Reads the fractional form: whole points, the separator, the numerator padded to the width
     * of the largest numerator, then the digits of a part tick.
     */
    private double parseFraction(String s) {
        // The sign is taken off first so it applies to the whole value: -98'16 is -98.5, not -98
        // plus half a point.
        boolean negative = s.startsWith("-");
        if (negative || s.startsWith("+")) {
            s = s.substring(1);
        }
        int sep = s.indexOf(FRACTION_SEPARATOR);
        String whole = s.substring(0, sep);
        String digits = s.substring(sep + 1);
        int width = numeratorWidth();
        if (digits.length() == 0 || !isDigits(digits) || (whole.length() > 0 && !isDigits(whole))) {
            throw new NumberFormatException(s);
        }
        // Digits past the numerator width are a part tick: with 32 ticks per point 98'165 reads
        // 16.5/32, and 98'5 reads 5/32.
        String numerator = digits.length() > width
                ? digits.substring(0, width) + "." + digits.substring(width)
                : digits;
        // Ticks per point of 0 or less are read as 1, as a decimal format can also be asked to
        // read this form.
        double value = (whole.length() == 0 ? 0 : Long.parseLong(whole))
                + new BigDecimal(numerator).doubleValue() / Math.max(ticksPerPoint, 1);
        return negative ? -value : value;
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The digits of the largest numerator, e.g. 2 for 32 ticks per point. */
    int numeratorWidth() {
        // The largest numerator is one less than the ticks per point: 31 for 32 gives 2 digits, 7
        // for 8 gives 1.
        return String.valueOf(Math.max(ticksPerPoint - 1, 1)).length();
    }

    /**
     * Prices made by a format show themselves in its form.
     */
    private static class FormattedPrice extends AbstractPrice {

        FormattedPrice(double price, AbstractPriceFormat format) {
            super(price, format);
        }

        @Override
        public String getStringValue() {
            return format.format(getPrice(), false, false);
        }

        @Override
        public String getStringValue(boolean localised, boolean grouped) {
            return format.format(getPrice(), localised, grouped);
        }
    }

    /**
     * Shows prices as whole points and a numerator in ticks per point.
     */
    private static class FractionalPriceFormat extends AbstractPriceFormat {

        /** Digits of a part tick, e.g. 1 for half ticks. */
        private final int partDigits;

        FractionalPriceFormat(int tpp, double tickSize, Tradable tradable) {
            super(tpp, tickSize, tradable);
            // A tick finer than one tick of a point adds part-tick digits: 1/64 at 32 ticks per
            // point is half a tick, one digit; 1/128 is 0.25, two.
            double ticksPerStep = tickSize * tpp;
            partDigits = ticksPerStep > 0 && ticksPerStep < 1 ? decimalsOf(ticksPerStep) : 0;
        }

        @Override
        protected String format(double value, boolean localised, boolean grouped) {
            // Works on the absolute value so whole points are not floored past the value: -98.5
            // shows as -98'16, not -99 plus a numerator.
            BigDecimal abs = BigDecimal.valueOf(Math.abs(value));
            BigDecimal whole = abs.setScale(0, RoundingMode.FLOOR);
            BigDecimal points = BigDecimal.valueOf(ticksPerPoint);
            BigDecimal numerator = abs.subtract(whole).multiply(points).setScale(partDigits, RoundingMode.HALF_UP);
            // Rounding can reach a full point, e.g. 98.999 at 32 ticks gives 31.968, rounded to 32
            // and shown as 99'00.
            if (numerator.compareTo(points) >= 0) {
                whole = whole.add(BigDecimal.ONE);
                numerator = numerator.subtract(points);
            }
            String ticks = numerator.setScale(0, RoundingMode.FLOOR).toPlainString();
            StringBuilder text = new StringBuilder();
            // No sign when the value rounds to zero, so -0.001 shows as 0'00.
            if (value < 0 && (whole.signum() != 0 || numerator.signum() != 0)) {
                text.append('-');
            }
            text.append(formatNumber(whole, 0, localised, grouped)).append(FRACTION_SEPARATOR);
            for (int i = ticks.length(); i < numeratorWidth(); i++) {
                text.append('0');
            }
            text.append(ticks);
            if (partDigits > 0) {
                String part = numerator.toPlainString();
                text.append(part.substring(part.indexOf('.') + 1));
            }
            return text.toString();
        }
    }
}

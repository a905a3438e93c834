package com.peltalor.api;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * The pricing value of a Prism strategy, a number carried as text in the "PricingValue" field of
 * a Prism template.
 */
public final class PricingValue {

    private static final Logger logger = Logger.getLogger(PricingValue.class);

    private final BigDecimal value;

    public PricingValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * @param text the text of a template's pricing value, e.g. "1.5"
     * @return the pricing value, or null when the text is empty or not a number
     */
    public static PricingValue parsePricingValue(String text) {
        // Null, empty or blank text gives null without a warning; only text that is not a number
        // is logged.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            // The text is trimmed, so " 1.5 " parses. BigDecimal also accepts exponent forms such
            // as "1E+3".
            return new PricingValue(new BigDecimal(text.trim()));
        } catch (NumberFormatException e) {
            logger.warn("Invalid Prism pricing value '" + text + "'");
            return null;
        }
    }

    /**
     * @param pricingValue a pricing value, or null
     * @return its text for a template, without trailing zeros (1.50 gives "1.5"), or null
     */
    public static String formatPricingValue(PricingValue pricingValue) {
        // The constructor accepts null, so a pricing value may hold no number.
        if (pricingValue == null || pricingValue.value == null) {
            return null;
        }
        // 1.50 becomes 1.5. 100 strips to 1E+2 (scale -2), so the scale is reset and written
        // plainly as "100".
        BigDecimal v = pricingValue.value.stripTrailingZeros();
        if (v.scale() < 0) {
            v = v.setScale(0);
        }
        return v.toPlainString();
    }

    @Override
    public String toString() {
        // A null value gives the text "null" rather than a null string.
        return String.valueOf(formatPricingValue(this));
    }
}

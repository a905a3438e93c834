package com.peltalor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads date strings written in the local time of an exchange (or of the STAS host, named
 * "STAS"). The time zone of a name comes from the system property
 * {@value #PROPERTY_PREFIX}&lt;NAME&gt; (the name upper-cased), holding a time zone id such as
 * "Europe/London". A name without the property, or a null name, uses the JVM default time zone,
 * the zone the message setters write in.
 */
public class TimeZoneConverter {

    /**
     * Prefix of the system properties that give the time zone of an exchange.
     */
    public static final String PROPERTY_PREFIX = "peltalor.timezone.";

    private static final TimeZoneConverter INSTANCE = new TimeZoneConverter();

    protected TimeZoneConverter() {
    }

    public static TimeZoneConverter getTimeZoneConverter() {
        return INSTANCE;
    }

    /**
     * Parses a date written in the local time of the named exchange. The format's time zone is
     * set to that exchange's zone.
     *
     * @param exchangeName the exchange, or "STAS" for the STAS host; may be null.
     * @param format the format of the value; its time zone is changed.
     * @param value the date text.
     * @return the instant the text stands for.
     * @throws ParseException if the value does not match the format.
     */
    public Date getTimeZoneAjustedDate(String exchangeName, DateFormat format, String value)
            throws ParseException {
        // The format keeps this zone afterwards. A format shared between threads or exchanges can
        // therefore parse in another exchange's zone.
        format.setTimeZone(getTimeZone(exchangeName));
        return format.parse(value);
    }

    private TimeZone getTimeZone(String exchangeName) {
        if (exchangeName != null) {
            // The name is trimmed and upper-cased in English, e.g. " stas " reads
            // peltalor.timezone.STAS, then jnlp.peltalor.timezone.STAS.
            String id = SystemPropertyReader.getJNLPProperty(PROPERTY_PREFIX + exchangeName.trim().toUpperCase(Locale.ENGLISH));
            if (id != null) {
                // An unknown id gives GMT rather than an error.
                return TimeZone.getTimeZone(id.trim());
            }
        }
        // Also used when the property is unset, so such text is read in the JVM's own zone.
        return TimeZone.getDefault();
    }
}

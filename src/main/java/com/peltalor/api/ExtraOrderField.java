package com.peltalor.api;

import com.peltalor.util.types.Pair;

import java.util.List;

/**
 * An exchange specific field of an order, e.g. an account class or a badge number. Several fields
 * can share one STAS field: each has its own index and length in the STAS field's text.
 * Fields are immutable; {@link #getFieldFor(String)} gives a copy with another value.
 */
public interface ExtraOrderField {

    /**
     * @return the STAS field that carries this field: "exchangeFields", "backOfficeID" or
     *         "badgeNumber"
     */
    String getStasField();

    /**
     * @return where this field's text starts in the STAS field's text
     */
    int getIndex();

    /**
     * @return the most characters this field takes
     */
    int getLength();

    /**
     * @return true if any text is allowed, false if the value must be one of
     *         {@link #getPossibleValues()}
     */
    boolean isFreeTextField();

    /**
     * @return the allowed values as (display text, value) pairs
     */
    List<Pair<String, String>> getPossibleValues();

    /**
     * @return the value, or null when not set
     */
    String getValue();

    /**
     * @param value the new value, or null
     * @return a copy of this field with the given value
     */
    ExtraOrderField getFieldFor(String value);
}

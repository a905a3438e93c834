package com.peltalor.core.algo;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoPrice;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.AlgoValue;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;

/**
 * An algo tag with a name, the tag it is sent under and the type of its values.
 */
public class AlgoTagImpl implements AlgoTag {

    private final String name;
    private final String tag;
    private final AlgoTag.Type type;
    private final AlgoTag.PatsField patsField;

    /**
     * A tag that mirrors no order field.
     *
     * @param name the name shown for the tag, e.g. "Count"
     * @param tag the tag sent in the algo string, e.g. "20000"
     * @param type the type of the tag's values
     */
    public AlgoTagImpl(String name, String tag, AlgoTag.Type type) {
        // Same as the four-argument form with no order field.
        this(name, tag, type, null);
    }

    /**
     * @param patsField the order field the tag mirrors, or null
     */
    public AlgoTagImpl(String name, String tag, AlgoTag.Type type, AlgoTag.PatsField patsField) {
        this.name = name;
        this.tag = tag;
        this.type = type;
        this.patsField = patsField;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public AlgoTag.PatsField getPatsField() {
        return patsField;
    }

    /**
     * Numbers and volumes are read as integers, prices in the price format of the tradable and
     * anything else as text.
     */
    @Override
    public AlgoValue createValue(String value, Tradable tradable) throws AlgoException {
        try {
            switch (type) {
            case NUMBER:
            case VOLUME:
                // Trimmed first, so " 10 " gives 10; "1.5" or "" fails and is reported as
                // AlgoException.
                return new AlgoValue(this, Integer.valueOf(value.trim()));
            case PRICE:
                // Only price tags need the tradable; the other types never touch it.
                PriceFormat format = tradable.getPriceFormat();
                Price price = format.getPriceFor(value);
                return new AlgoPrice(this, price, format);
            default:
                return new AlgoValue(this, value);
            }
        } catch (NumberFormatException e) {
            // Only number parse failures become AlgoException; the message names the tag by its
            // display name.
            throw new AlgoException("Invalid value '" + value + "' for algo tag " + name);
        }
    }

    /**
     * @return the name of the tag, as written in log messages
     */
    @Override
    public String toString() {
        // Used in error messages, so it shows the display name rather than the tag number.
        return name;
    }
}

package com.peltalor.api;

/**
 * One parameter of an algo order type: the tag it is sent under in the algo string
 * ("tag=value|tag=value") and how to read a value for it.
 */
public interface AlgoTag {

    /**
     * The kind of value a tag takes.
     */
    enum Type {
        NUMBER,
        STRING,
        VOLUME,
        /**
         * Reading a price value needs the tradable passed to createValue.
         */
        PRICE
    }

    /**
     * The order field whose value a tag mirrors; when the order's field is amended the tag's value
     * is amended with it.
     */
    enum PatsField {
        /**
         * The value of a tag with one of these follows the order's lots, first price or second
         * price when they are amended.
         */
        LOTS_FIELD,
        PRICE1_FIELD,
        PRICE2_FIELD
    }

    /**
     * @return the tag the value is sent under, e.g. "20000"
     */
    String getTag();

    /**
     * @return the order field this tag mirrors, or null when it mirrors none
     */
    PatsField getPatsField();

    /**
     * Reads a value for this tag from its text in an algo string.
     *
     * @param value the text after "tag="
     * @param tradable the tradable of the order, used to read prices
     * @return the value
     * @throws AlgoException if the text is not a valid value for this tag
     */
    AlgoValue createValue(String value, Tradable tradable) throws AlgoException;
}

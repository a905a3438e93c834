package com.peltalor.api;

/**
 * A value given to one {@link AlgoTag} of an algo order.
 */
public class AlgoValue {

    private final AlgoTag tag;
    private final Object value;

    /**
     * @param tag the tag the value belongs to
     * @param value the value: a number, text or {@link Price}
     */
    public AlgoValue(AlgoTag tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public AlgoTag getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the value as sent in an algo string; a null value gives an empty string
     */
    public String getValueString() {
        // A null value still sends "tag=". FixAlgoUtil.shouldAlgoValueSend drops such values for
        // FIX algos.
        if (value == null) {
            return "";
        }
        // AlgoPrice overrides this method to write prices in a price format instead.
        if (value instanceof Price) {
            return ((Price) value).getStringValue();
        }
        return value.toString();
    }

    /**
     * @return "tag=value", the form one value takes in an algo string
     */
    public String getTagValueString() {
        return tag.getTag() + "=" + getValueString();
    }

    @Override
    public String toString() {
        return getTagValueString();
    }
}

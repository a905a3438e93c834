package com.peltalor.api.common;

import com.peltalor.api.ExtraOrderField;
import com.peltalor.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra order fields of one exchange: for each, the STAS field that carries it, where its
 * text starts in that field and how long it is, and either free text or a list of allowed values.
 */
public class ExtraOrderFieldsDescription {

    private final List<ExtraOrderField> fields = new ArrayList<ExtraOrderField>();

    public ExtraOrderFieldsDescription() {
    }

    /**
     * A deep copy: changing the copy's fields or its list leaves this description as it is.
     * Fields of other kinds are immutable and are shared.
     */
    public ExtraOrderFieldsDescription(ExtraOrderFieldsDescription other) {
        for (ExtraOrderField field : other.fields) {
            // Only Field instances are copied; any other ExtraOrderField is the same object in
            // both lists.
            fields.add(field instanceof Field ? new Field((Field) field) : field);
        }
    }

    /**
     * @return the live list of fields, in the order they were created
     */
    public List<ExtraOrderField> getFields() {
        // Adding to or removing from this list changes the description itself.
        return fields;
    }

    /**
     * @return the field carried by the STAS field, added to this description if it is not there
     *         yet
     */
    public Field createField(String stasField) {
        for (ExtraOrderField field : fields) {
            // A null stasField throws NullPointerException here once the list holds any Field.
            // With no Field yet, a field with a null STAS field is added.
            if (field instanceof Field && stasField.equals(field.getStasField())) {
                return (Field) field;
            }
        }
        // A new field starts with index 0, length 0, no value, not free text and no allowed
        // values.
        Field field = new Field();
        field.setStasField(stasField);
        fields.add(field);
        return field;
    }

    /**
     * One extra order field and its current value.
     */
    public static class Field implements ExtraOrderField {

        private String stasField;
        private int index;
        private int length;
        private String value;
        private boolean freeTextField;
        /** Allowed values as (label, value) pairs; empty for free text. */
        private List<Pair<String, String>> possibleValues = new ArrayList<Pair<String, String>>();

        public Field() {
        }

        private Field(Field other) {
            stasField = other.stasField;
            index = other.index;
            length = other.length;
            value = other.value;
            freeTextField = other.freeTextField;
            // The list is copied but its pairs are shared. Adding to the copy's list leaves the
            // original as it is.
            possibleValues = new ArrayList<Pair<String, String>>(other.possibleValues);
        }

        public String getStasField() {
            return stasField;
        }

        public void setStasField(String stasField) {
            this.stasField = stasField;
        }

        /** @return where the field's text starts in its STAS field */
        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /** @return the most characters the field's text takes */
        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isFreeTextField() {
            return freeTextField;
        }

        public void setFreeTextField(boolean freeTextField) {
            this.freeTextField = freeTextField;
        }

        public List<Pair<String, String>> getPossibleValues() {
            return possibleValues;
        }

        /**
         * @return a copy of this field holding the given value
         */
        public ExtraOrderField getFieldFor(String newValue) {
            // The copy has its own possible-values list, so changing it leaves this field and its
            // description as they are.
            Field field = new Field(this);
            field.value = newValue;
            return field;
        }
    }
}

package com.peltalor.stas;

/** This class provides list of registered User Attributes to be used in the system
 */
public enum UserAttributeType {

    /**
     * Only attribute names matching these constants, case-insensitively, are stored.
     */
    MKDATA;

    /**
     * Returns null for unknown names; a null attribute throws NullPointerException from
     * toUpperCase.
     */
    public static UserAttributeType get(String attribute) {
        try {
            return valueOf(attribute.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}

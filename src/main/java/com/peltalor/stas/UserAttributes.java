/*
 * Holds user attribute values in one process-wide instance, keyed by user, then attribute type,
 * then exchange and subexchange pair. Add, delete and read first turn the attribute name into a
 * UserAttributeType and do nothing for names the enum does not know. Add creates any missing inner
 * map on the way down, while delete and read stop at the first missing level. Add, delete, read
 * and clear synchronize on the single instance, so the nested HashMaps are only touched under that
 * lock.
 */
package com.peltalor.stas;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** This is a Map that stores user attributes within the system.
 * Attributes are stored as a map as follows:
 * User
 *   Attribute Type
 *      Exchange, Subexchange
 *        Attribute Value
 */
public class UserAttributes {

    /**
     * Equality compares the exchange and subexchange values themselves.
     */
    private static class SubexchangeKey {
        /**
         * Either part may be null, and equals and hashCode both accept null, so a null subexchange
         * is just another key value.
         */
        private final String exchange;
        private final String subexchange;

        SubexchangeKey(String exchange, String subexchange) {
            this.exchange = exchange;
            this.subexchange = subexchange;
        }

        @Override
        public int hashCode() {
            // HashCodeBuilder requires odd numbers for its seed and multiplier. It hashes the same
            // two fields that equals compares, so equal keys find the same HashMap entry.
            HashCodeBuilder hcb = new HashCodeBuilder(11, 19);
            hcb.append(exchange);
            hcb.append(subexchange);
            return hcb.toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so a null argument returns false before the cast.
            if (!(obj instanceof SubexchangeKey)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            SubexchangeKey other = (SubexchangeKey) obj;
            // ObjectUtils.equals treats two nulls as equal, so a key ("A", null) matches another
            // ("A", null).
            return ObjectUtils.equals(exchange, other.exchange)
                    && ObjectUtils.equals(subexchange, other.subexchange);
        }

    }

    /**
     * Created eagerly when the class loads; UserAttributeUpdater writes into this instance.
     */
    private static final UserAttributes INSTANCE = new UserAttributes();

    public static UserAttributes getInstance() {
        return INSTANCE;
    }


    /** This map will store user attributes within a system.
     */
    private final Map<String, Map<UserAttributeType, Map<SubexchangeKey, String>>> userAttributes =
            new HashMap<String, Map<UserAttributeType, Map<SubexchangeKey, String>>>();



    public synchronized void addUserAttribute(String user, String attribute, String exchange, String subexchange, String value) {
        // Matching is case-insensitive, so "mkdata" maps to MKDATA. An unknown name such as
        // "other" yields null, and the call stores nothing. A null attribute throws
        // NullPointerException inside UserAttributeType.get.
        UserAttributeType userAttributeType = UserAttributeType.get(attribute);
        if (userAttributeType != null) {
            Map<UserAttributeType, Map<SubexchangeKey, String>> typeValues = userAttributes.get(user);
            if (typeValues == null) {
                typeValues = new HashMap<UserAttributeType, Map<SubexchangeKey, String>>();
                userAttributes.put(user, typeValues);
            }
            Map<SubexchangeKey, String> subexchangeValues = typeValues.get(userAttributeType);
            if (subexchangeValues == null) {
                subexchangeValues = new HashMap<SubexchangeKey, String>();
                typeValues.put(userAttributeType, subexchangeValues);
            }
            // Replaces any earlier value for the same exchange and subexchange, so after repeated
            // adds the last value wins.
            subexchangeValues.put(new SubexchangeKey(exchange, subexchange), value);
        }
    }

    public synchronized void deleteUserAttribute(String user, String attribute, String exchange, String subexchange) {
        UserAttributeType userAttributeType = UserAttributeType.get(attribute);
        if (userAttributeType != null) {
            Map<UserAttributeType, Map<SubexchangeKey, String>> typeValues = userAttributes.get(user);
            if (typeValues != null) {
                Map<SubexchangeKey, String> subexchangeValues = typeValues.get(userAttributeType);
                if (subexchangeValues != null) {
                    // Removing a key that is not there changes nothing. Emptied inner maps are
                    // left in place, and later reads of them just find no entry.
                    subexchangeValues.remove(new SubexchangeKey(exchange, subexchange));
                }
            }
        }  
    }

    /**
     * Synchronized like add and delete, since it reads maps those methods change; returns
     * null for an unknown type or a missing entry.
     */
    public synchronized String getUserAttribute(String user, String attribute, String exchange, String subexchange) {
        UserAttributeType userAttributeType = UserAttributeType.get(attribute);
        if (userAttributeType != null) {
            Map<UserAttributeType, Map<SubexchangeKey, String>> typeValues = userAttributes.get(user);
            if (typeValues != null) {
                Map<SubexchangeKey, String> subexchangeValues = typeValues.get(userAttributeType);
                if (subexchangeValues != null) {
                    return subexchangeValues.get(new SubexchangeKey(exchange, subexchange));
                }
            }
        }
        return null;
    }

    /**
     * Synchronized like add and delete.
     */
    public synchronized void clear() {
        // Drops every user at once; the singleton itself stays and can be filled again.
        userAttributes.clear();
    }

}

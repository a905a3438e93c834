package com.peltalor.util;

/**
 * Reads settings passed to the application as Java system properties. A launcher that can only
 * pass properties with a "jnlp." prefix is supported too: the plain name is looked up first, then
 * the prefixed one.
 */
public final class SystemPropertyReader {

    private static final String JNLP_PREFIX = "jnlp.";

    private SystemPropertyReader() {
    }

    /**
     * @return the value of the property name or jnlp.name, or null if neither is set.
     */
    public static String getJNLPProperty(String name) {
        String value = System.getProperty(name);
        // The plain name wins. "jnlp.name" is read only when the plain property is unset, not when
        // it is empty.
        if (value == null) {
            value = System.getProperty(JNLP_PREFIX + name);
        }
        return value;
    }

    /**
     * @return the value of the property name or jnlp.name, or defaultValue if neither is set.
     */
    public static String getJNLPProperty(String name, String defaultValue) {
        String value = getJNLPProperty(name);
        // An empty value is returned as it is. Only null falls back to defaultValue.
        return value != null ? value : defaultValue;
    }
}

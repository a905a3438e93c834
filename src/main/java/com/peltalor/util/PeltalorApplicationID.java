package com.peltalor.util;

/**
 * Identifies the application using the API, recorded by {@link com.peltalor.util.config.Config}
 * and checked at login against the GUI the server assigns to the user.
 */
public enum PeltalorApplicationID {
    /**
     * The constants hold no values. Applications are told apart only by constant.
     */
    JAPI_SERVER,
    JTRADER,
    PROMARK,
    PTA,
    IQTRADER
}

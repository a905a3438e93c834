/*
 * Factory that hands out a new StasDemoPriceFeed on every getPriceFeed call and identifies itself
 * as "DEMO".
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceFeedFactory;

import org.apache.log4j.Logger;

/**
 * The STAS demo price feed factory.
 */
public class SDemoPriceFeedFactory extends PriceFeedFactory {

    private static Logger logger = Logger.getLogger(SDemoPriceFeedFactory.class);


    @Override
    public PriceFeed getPriceFeed() {
        return new StasDemoPriceFeed();
    }

    /**
     * All four setting-name methods return null, so this factory offers no server, user, password
     * or port settings.
     */
    public String getServerAddressName() {
        return null;
    }

    public String getUserNameName() {
        return null;
    }

    public String getPasswordName() {
        return null;
    }

    public String getPortNumberName() {
        return null;
    }

    @Override
    public String toString() {
        return "DEMO";
    }
}

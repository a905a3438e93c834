package com.peltalor.api;

import org.apache.log4j.Logger;

/**
 * Makes price feeds. The factory to use is named by the system property
 * {@value #FACTORY_PROPERTY}; without it there is no price feed factory.
 */
public abstract class PriceFeedFactory {

    /** The system property that holds the class name of the price feed factory. */
    public static final String FACTORY_PROPERTY = "com.peltalor.api.PriceFeedFactory";

    private static final Logger logger = Logger.getLogger(PriceFeedFactory.class);

    private static PriceFeedFactory factory;

    /**
     * Returns the configured factory, or null when the property is not set. The factory is made
     * once, by reflection through its public no-argument constructor, and made again only when
     * the property names another class.
     *
     * @throws IllegalStateException when the factory class cannot be made
     */
    public static synchronized PriceFeedFactory getPriceFeedFactory() {
        String className = System.getProperty(FACTORY_PROPERTY);
        // A blank or whitespace-only property counts as unset, so no factory is made or cached,
        // and a factory made earlier is not returned.
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        className = className.trim();
        // The factory is compared by class name, so changing the property at run time swaps the
        // factory on the next call.
        if (factory == null || !factory.getClass().getName().equals(className)) {
            try {
                // If making the factory fails, the assignment never runs and the previous factory
                // stays cached.
                factory = (PriceFeedFactory) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create price feed factory " + className, e);
            }
            logger.info("Using price feed factory " + className);
        }
        return factory;
    }

    /**
     * @return a price feed, not yet connected
     */
    public abstract PriceFeed getPriceFeed();
}

package com.peltalor.api;

import org.apache.log4j.Logger;

/**
 * Makes sessions. The factory to use is named by the system property
 * {@value #FACTORY_PROPERTY}; without it the Java API client factory
 * {@value #DEFAULT_FACTORY} is used.
 */
public abstract class SessionFactory {

    /** The system property that holds the class name of the session factory. */
    public static final String FACTORY_PROPERTY = "com.peltalor.api.SessionFactory";

    /** The factory used when the property is not set. */
    public static final String DEFAULT_FACTORY = "com.peltalor.api.japi.JSessionFactory";

    private static final Logger logger = Logger.getLogger(SessionFactory.class);

    private static SessionFactory factory;

    /**
     * Returns the configured factory. The factory is made once, by reflection through its public
     * no-argument constructor, and made again only when the property names another class.
     *
     * @throws IllegalStateException when the factory class cannot be made
     */
    public static synchronized SessionFactory getSessionFactory() {
        // The default means the name is never null. A blank property trims to "", which
        // Class.forName rejects, so this throws, whereas the price feed factory returns null.
        String className = System.getProperty(FACTORY_PROPERTY, DEFAULT_FACTORY).trim();
        // The factory is compared by class name, so changing the property at run time swaps the
        // factory on the next call.
        if (factory == null || !factory.getClass().getName().equals(className)) {
            try {
                // A class that is not a SessionFactory fails the cast and is reported as
                // IllegalStateException. On any failure the previous factory stays cached.
                factory = (SessionFactory) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create session factory " + className, e);
            }
            logger.info("Using session factory " + className);
        }
        return factory;
    }

    /**
     * @return a session, not yet initialised
     */
    public abstract Session getSession();
}

package com.peltalor.util.resourcebundle;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The display translations of exchange and commodity names, keyed by the raw name. They are read
 * from the resource bundle {@value #BASE_NAME} for the default locale. When no such bundle is
 * shipped an empty bundle is used, so every lookup falls back to the raw name.
 */
public final class TranslationsBundle {

    private static final Logger logger = Logger.getLogger(TranslationsBundle.class);

    public static final String BASE_NAME = "com.peltalor.util.resourcebundle.translations";

    private TranslationsBundle() {
    }

    /**
     * @return the translations bundle, or an empty bundle if none is available.
     */
    public static ResourceBundle getTranslations() {
        try {
            // Looked up for the current default locale on every call.
            return ResourceBundle.getBundle(BASE_NAME);
        } catch (MissingResourceException e) {
            logger.debug("No translations bundle " + BASE_NAME);
            return EMPTY;
        }
    }

    /**
     * Static fields are set up in textual order when the class loads, so EMPTY exists before any
     * call to getTranslations can finish. Its getString throws MissingResourceException for every
     * key, and falling back to the raw name is up to the caller.
     */
    private static final ResourceBundle EMPTY = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[0][];
        }
    };
}

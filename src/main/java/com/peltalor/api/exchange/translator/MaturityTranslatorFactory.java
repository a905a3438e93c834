package com.peltalor.api.exchange.translator;

/**
 * Gives the maturity translator of an exchange. Tradable codes are both stored and looked up
 * through the translator of their exchange, so the two always agree. No exchange of this API
 * rewrites its maturity codes, so every exchange gets the pass-through translator.
 */
public class MaturityTranslatorFactory {

    private static final MaturityTranslatorFactory FACTORY = new MaturityTranslatorFactory();

    /**
     * Keeps the external maturity code as it is.
     */
    private static final IMaturityTranslator PASS_THROUGH = new IMaturityTranslator() {
        // Null comes back as null, so a missing maturity stays missing in the tradable code.
        public String translateMaturity(String maturity) {
            return maturity;
        }
    };

    private MaturityTranslatorFactory() {
    }

    public static MaturityTranslatorFactory getFactory() {
        return FACTORY;
    }

    /**
     * @param exchangeName the name of the exchange
     * @return the translator for the exchange's maturity codes, never null
     */
    public IMaturityTranslator getMaturityTranslator(String exchangeName) {
        // The exchange name is not used; every exchange gets this one shared instance.
        return PASS_THROUGH;
    }
}

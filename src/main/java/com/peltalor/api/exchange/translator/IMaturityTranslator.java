package com.peltalor.api.exchange.translator;

/**
 * Turns the maturity code an exchange sends in a contract's externals into the maturity part of a
 * tradable code ("exchange/commodity/maturity/CFI").
 */
public interface IMaturityTranslator {

    /**
     * @param maturity the external maturity code, may be null
     * @return the maturity to use in the tradable code
     */
    String translateMaturity(String maturity);
}

package com.peltalor.api;

import com.peltalor.api.exchange.SyntheticExchangeManager;

/**
 * Manages the Prism exchange of a session: creates, modifies and removes Prism strategies and
 * reports the outcome of those requests.
 */
public interface PrismManager extends SyntheticExchangeManager {

    /**
     * @return the Prism exchange, or null when the session has none
     */
    @Override
    Exchange getExchange();

    /**
     * Asks the host to create a Prism strategy.
     *
     * @return the strategy as requested
     */
    PrismStrategy createTradable(PrismSpecification spec);

    /**
     * Asks the host to change a Prism strategy.
     *
     * @return the strategy as changed
     */
    PrismStrategy modifyTradable(PrismStrategy tradable, PrismSpecification newSpec);

    /**
     * Asks the host to delete a Prism strategy.
     */
    void removeTradable(PrismStrategy tradable);

    /**
     * @return the Prism strategy with the code, or null
     */
    @Override
    PrismStrategy getTradableFromCode(String code);

    /**
     * Tells the listeners the outcome of a request for a Prism template.
     *
     * @param result the outcome; 1 when the host reported the request as failed
     */
    void notifyPrismTemplateStatus(String exchange, String group, String name, int result);
}

package com.peltalor.api;

/**
 * A Prism strategy: a strategy made up on the host from a Prism template, priced from its legs
 * and worked through orders on them.
 */
public interface PrismStrategy extends Strategy {

    /**
     * @return a copy of the specification the strategy was made from, which may be changed to
     *         modify the strategy
     */
    PrismSpecification getCopyOfSpecification();
}

package com.peltalor.api.prism;

import com.peltalor.api.PrismStrategy;

/**
 * A prism strategy that is worked on the client side. Orders on it are not matched in a market of
 * their own: the client works them through orders on the legs.
 */
public interface ClientPrismStrategy extends PrismStrategy {
}

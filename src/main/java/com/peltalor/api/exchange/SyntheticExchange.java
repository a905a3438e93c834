package com.peltalor.api.exchange;

import com.peltalor.api.Exchange;

/**
 * An exchange made up on the client side by a {@link SyntheticExchangeManager} rather than
 * downloaded from the server. The reference data manager lists synthetic exchanges after the real
 * ones.
 */
public interface SyntheticExchange extends Exchange {
}

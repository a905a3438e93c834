package com.peltalor.api;

import javax.swing.ListModel;

/**
 * The reference data of a session: exchanges, tradables, trader accounts and currencies.
 */
public interface RefDataManager {

    /**
     * These are Swing list models, so they can back a list directly; their elements are untyped.
     */
    ListModel getExchanges();

    /**
     * @param name the exchange's name, short display name or ISO code
     * @return the exchange, or null
     */
    Exchange getExchange(String name);

    /**
     * @return the tradable with the given code, or null
     */
    Tradable getTradableFromCode(String code);

    ListModel getTraderAccounts();

    TraderAccount getTraderAccount(String name);

    TraderAccount getDefaultTraderAccount();

    ListModel getCurrencies();

    Currency getCurrency(String name);

    /**
     * The format is looked up by tick grid: ticks per point and tick size.
     */
    PriceFormat getPriceFormat(int ticksPerPoint, double tickSize);
}

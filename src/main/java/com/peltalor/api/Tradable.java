package com.peltalor.api;

import com.peltalor.api.common.PriceSignature;

import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.Date;
import java.util.List;

import javax.swing.ListModel;

/**
 * Anything that can be traded: a future, an option, a strategy, a cash contract and so on.
 * Tradables are ordered with a {@link TradableComparator}.
 */
public interface Tradable extends Comparable<Tradable> {

    /**
     * The kinds of tradable.
     */
    enum Type {
        /**
         * TradableComparator orders tradables of one expiry by the declaration order of these
         * constants, so reordering them changes display order.
         */
        FUTURE, OPTION, STRATEGY, CASH, CFD, DAILY_PROMPTS, PRISM_STRATEGY, SETTLEMENT, SPOT_FX, STOCK
    }

    /**
     * The kinds of price subscriber a tradable can be asked about.
     */
    enum PriceSubscriberType {
        /** Any subscriber at all. */
        ANY,
        /** A {@link PriceListener}. */
        PRICE_LISTENER,
        /** A {@link PriceMessageListener}. */
        PRICE_MESSAGE_LISTENER
    }

    String getName();

    /**
     * The last tie-break of TradableComparator, so tradables alike in everything else are told
     * apart by code.
     */
    String getCode();

    String getDate();

    /**
     * TradableComparator sorts on this first, earliest first; a null expiry sorts last.
     */
    Date getExpiryDate();

    Date getLastTradeDate();

    Exchange getExchange();

    Commodity getCommodity();

    Type getType();

    /**
     * @return the type specific subtype, for example 0 for a call and 1 for a put option
     */
    int getSubtype();

    /**
     * @return the tradables this one is made of, or null when it has none
     */
    AbstractList<Tradable> getSubObjects();

    String getShortDisplayName();

    String getFullDisplayName();

    void setFullDisplayName(String name);

    String getExternalMaturityCode();

    String getNGHandler();

    int getTicksPerPoint();

    double getTickSize();

    double getOnePoint();

    PriceFormat getPriceFormat();

    /**
     * @param index the price type, such as 0 for the best bid or 5 for the last traded price
     * @return the price of that type, or null when there is none
     */
    Price getPrice(int index);

    /**
     * @param implied whether a best bid or offer may be calculated from the implied prices
     */
    Price getPrice(int index, boolean implied);

    Price getPriceSigned(PriceSignature signature, int index);

    /**
     * @deprecated use the {@link PriceFormat} of the tradable
     */
    @Deprecated
    Price getPriceFor(double price);

    /**
     * @return the most recent last traded prices, most recent first
     */
    ListModel getLastTradedPrices();

    int getMarketStatusCode();

    List<AtBest> getAtBestBids();

    List<AtBest> getAtBestOffers();

    String getAtBestLastBuyer();

    String getAtBestLastSeller();

    ExpiryStatus getExpiryStatus();

    /**
     * TraderAccount.getTraderPosition passes its requests on to this method.
     */
    TraderPosition getTraderPosition(TraderAccount traderAccount);

    /**
     * Margin the account would need to trade the lots at the price; may throw OrderException.
     */
    double getMarginForTrade(TraderAccount traderAccount, Price price, int lots) throws OrderException;

    void addPriceListener(PriceListener l);

    void removePriceListener(PriceListener l);

    /**
     * Adds a listener for the depth of market prices.
     */
    void addDOMPriceListener(PriceListener l);

    /**
     * The named variants hear only changes of that property; remove with the same variant and name
     * used to add.
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener l);
}

package com.peltalor.api;

import com.peltalor.api.common.CounterpartyOrder;

import java.util.Date;
import java.util.List;

/**
 * Something a price feed can put prices on. The feed finds it by its subscription id and
 * sets the prices, volumes, status and order depth it receives.
 */
public interface Priceable {

    /**
     * @param type the price type being subscribed to
     * @return the id the price feed knows this priceable by
     */
    String getSubscriptionId(int type);

    /**
     * Prices arrive as quoted text; the next overload also sets the volume for the same price
     * type.
     */
    void setPrice(String quotedPrice, int priceType, Date changeTime);

    void setPrice(String quotedPrice, int volume, int priceType, Date changeTime);

    void setVolume(int volume, int priceType, Date changeTime);

    /**
     * Clears a single price type; clearAllPrices clears every type.
     */
    void clearPrice(int priceType);

    void clearAllPrices();

    void setStatus(int statusCode, String statusName);

    int getMarketStatusCode();

    void setLastTradedDateTime(Date lastTradedDateTime);

    void setMarketBidVolume(int volume);

    void setMarketOfferVolume(int volume);

    void setAtBest(List<AtBest> bids, List<AtBest> offers);

    void setAtBestLastBuyer(String buyer);

    void setAtBestLastSeller(String seller);

    void setBlockTrade(BlockTradeVolume blockTrade);

    void addRFQ(RFQ.Type type, RFQ.Side side, int volume, Date changeTime);

    void firePriceMessageReceivedEvent(int priceMessageType);

    /**
     * Counterparty orders are grouped by side and price text, and position indexes the orders
     * within a group. This call replaces a whole group.
     */
    void setCounterpartyOrderGroup(BuySell buySell, String price, List<CounterpartyOrder> orders);

    void addCounterpartyOrder(BuySell buySell, String price, int position, CounterpartyOrder order);

    void updateCounterpartyOrder(BuySell buySell, String price, int position, int volume, String firmID);

    /**
     * Adds change to the volume, while updateCounterpartyOrder sets the volume outright.
     */
    void incrementCounterpartyOrder(BuySell buySell, String price, int position, int change, String firmID);

    void removeCounterpartyOrder(BuySell buySell, String price, int position);

    /**
     * Clears every price group on one side.
     */
    void clearCounterpartyOrders(BuySell buySell);
}

package com.peltalor.api;

import javax.swing.ListModel;

/**
 * A commodity of an exchange and the tradables on it. Commodities sort by display name.
 */
@SuppressWarnings("rawtypes")
public interface Commodity extends Comparable {

    /**
     * Sorting uses the display name, not this name.
     */
    String getName();

    /**
     * @return the commodity code carried in the externals of its tradables
     */
    String getCommodityCode();

    Exchange getExchange();

    /**
     * @return the name of the currency the commodity trades in
     */
    String getCurrency();

    double getExchangeRate();

    double getOnePoint();

    /**
     * Ticks per point and tick size can differ by tradable type within one commodity.
     */
    int getTicksPerPoint(Tradable.Type type);

    double getTickSize(Tradable.Type type);

    ListModel getTradables();

    ListModel getTradables(Tradable.Type type);

    String getFullDisplayName();

    /**
     * @param name the new name, or null to go back to the translated name
     */
    void setFullDisplayName(String name);
}

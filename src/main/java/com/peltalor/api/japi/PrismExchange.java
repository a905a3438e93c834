/*
 * Exchange implementation for one StasExchange that keeps only its name, ISO code and minimum
 * average-price decimals, all fixed at construction. Commodities and order types are held in
 * sorted list models for views, and commodities also in a map for lookup by name. Strategy and
 * extra-field queries return empty results, and addSyntheticOrderType throws. Subscription is
 * handed to the session as a background task.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExtraOrderField;
import com.peltalor.api.OrderType;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.exchange.translator.IMaturityTranslator;
import com.peltalor.api.exchange.translator.MaturityTranslatorFactory;
import com.peltalor.stas.StasExchange;
import com.peltalor.util.CompoundListModel;
import com.peltalor.util.OrderedListModel;
import com.peltalor.util.PropertyChangeSupportEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ListModel;

class PrismExchange extends PropertyChangeSupportEx implements Exchange {

    /**
     * Keeps commodities sorted by name ignoring case, so "abc" comes before "Bcd".
     */
    private final OrderedListModel groups = new OrderedListModel(new Comparator<Commodity>()
    {
        public int compare(Commodity o1, Commodity o2)
        {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    });
    /**
     * Order types are sorted by short display name ignoring case.
     */
    private final OrderedListModel orderTypes = new OrderedListModel(new Comparator<OrderType>()
    {
        public int compare(OrderType o1, OrderType o2)
        {
            return o1.getShortDisplayName().compareToIgnoreCase(o2.getShortDisplayName());
        }
    });
    private final CompoundListModel tradables = new CompoundListModel();

    /**
     * Lookup by exact commodity name for getCommodity; a concurrent map, so lookups need no
     * external lock.
     */
    private final Map<String, PrismGroup> groupsMap = new ConcurrentHashMap<String, PrismGroup>();
    private final JSession session;
    private final String name;
    private final String isoCode;
    private final int minDecimalPlacesForAveragePrice;
    /**
     * Every instance reports the constant 3 from getConnectivityStatus.
     */
    private final int connectivityStatus = 3;

    PrismExchange(JSession session, StasExchange exchange)
    {
        this.session = session;
        name = exchange.getName();
        isoCode = exchange.getISOCode();
        minDecimalPlacesForAveragePrice = exchange.getMiniumNumberOfDecimalsForAveragePrice();
    }

    JSession getSession()
    {
        return session;
    }

    public String getName()
    {
        return name;
    }

    public boolean usesCommodities()
    {
        return true;
    }

    public ListModel getCommodities()
    {
        return groups;
    }

    public PrismGroup getCommodity(String name)
    {
        return groupsMap.get(name);
    }

    public int getCommoditiesCount()
    {
        return groups.size();
    }

    public ListModel getTradables()
    {
        return tradables;
    }

    public ListModel getOrderTypes()
    {
        return orderTypes;
    }

    /**
     * Linear scan in sorted order; returns the first type with a matching id, or null.
     */
    public OrderType getOrderType(int typeId)
    {
        for (int i = 0; i < orderTypes.getSize(); i++)
        {
            OrderType ot = (OrderType) orderTypes.getElementAt(i);
            if (typeId == ot.getOrderTypeId())
            {
                return ot;
            }
        }
        return null;
    }

    /**
     * Matches the order type string ignoring case; a null name or no match gives null.
     */
    public OrderType getOrderType(String name)
    {
        if (name != null)
        {
            for (int i = 0; i < orderTypes.getSize(); i++)
            {
                OrderType ot = (OrderType) orderTypes.getElementAt(i);
                if (name.equalsIgnoreCase(ot.getOrderType()))
                {
                    return ot;
                }
            }
        }
        return null;
    }

    public int getOrderTypesCount()
    {
        return orderTypes.size();
    }

    public int[] getPossibleStrategies(List<Tradable> legs)
    {
        return new int[0];
    }

    public int[] getStrategyVariableLegs()
    {
        return new int[0];
    }

    public int getConnectivityStatus()
    {
        return connectivityStatus;
    }

    public void addSyntheticOrderType(OrderType syntheticOrderType)
    {
        throw new UnsupportedOperationException();
    }

    public ExchangeBehaviour getExchangeBehaviour()
    {
        return ExchangeBehaviour.PRISM;
    }

    public int[] getStrategyByCategory(Strategy.StrategyCategory category, boolean forCreation)
    {
        return new int[0];
    }

    public String getISOCode()
    {
        return isoCode;
    }

    public List<ExtraOrderField> getExtraOrderFields()
    {
        return Collections.emptyList();
    }

    public int getMinimumNumberOfDecimalsForAveragePrice()
    {
        return minDecimalPlacesForAveragePrice;
    }

    public void subscribe(boolean subscribe)
    {
        // The session's price feed, this exchange and the flag are passed unchanged to the
        // background task.
        session.addBackgroundTask(new ExchangeSubscriptionBackgroundTask(session.getPriceFeed(), this, subscribe));
    }

    public IMaturityTranslator getMaturityTranslator()
    {
        // Looked up by exchange name on each call rather than cached.
        return MaturityTranslatorFactory.getFactory().getMaturityTranslator(getName());
    }

    public boolean isActive()
    {
        return true;
    }

    public int compareTo(Object o)
    {
        // Compares names case-sensitively, unlike PrismGroup; anything that is not an Exchange
        // gives -1.
        if (o instanceof Exchange)
        {
            return name.compareTo(((Exchange) o).getName());
        }
        return -1;
    }

    public String getShortDisplayName()
    {
        return getName();
    }

    public String getFullDisplayName()
    {
        return getName();
    }

    public List<Commodity> getCommoditiesForCode(String code) {
        // Returns null, not an empty list, so callers must check.
        return null;
    }

    public ListModel getCommodities(boolean filterEmptyCommodities) {
        // Also returns null whatever the filter flag.
        return null;
    }
}

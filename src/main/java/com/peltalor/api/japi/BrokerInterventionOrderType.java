package com.peltalor.api.japi;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.AlgoValue;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.OrderPriceType;
import com.peltalor.core.algo.AlgoTagImpl;
import com.peltalor.stas.StasOrderType;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The broker intervention order type. The actual order type is diplayed in the order's extra fields. 
 *
 */
public class BrokerInterventionOrderType extends JOrderType
{
    /**
     * The price types for a broker intervention order. Only limit price.
     */
    private static final OrderPriceType[] PRICE_TYPES = { OrderPriceType.LIMIT_PRICE };

    /**
     * The expected input - the number of sub - orders
     */
    public static final AlgoTag COUNT_TAG = new AlgoTagImpl("Count", "20000", AlgoTag.Type.NUMBER);
    
    /**
     * The expected input - the index of the order in the input box.
     */
    public static final AlgoTag INDEX_TAG = new AlgoTagImpl("Index", "20001", AlgoTag.Type.NUMBER);
    
    /**
     * The expected input - the order type. The format is a little arcane. See #{@link com.peltalor.api.OrderType#getOrderType()}
     */
    public static final AlgoTag ORDER_TYPE_TAG = new AlgoTagImpl("OrderType", "20002", AlgoTag.Type.STRING);
    
    /**
     * The expected input - the volume for the order. Note that the sum of all sub orders must not exceed the parent order's remaining volume.
     */
    public static final AlgoTag VOLUME_TAG = new AlgoTagImpl("Volume", "20003", AlgoTag.Type.VOLUME);
    
    /**
     * The expected input - the limit price.
     */
    public static final AlgoTag PRICE_TAG = new AlgoTagImpl("Price", "20004", AlgoTag.Type.PRICE);
    
    /**
     * The expected input - the secondary limit price. Some order types require more than one price.
     */
    public static final AlgoTag PRICE2_TAG = new AlgoTagImpl("Price2", "20005", AlgoTag.Type.PRICE);

    /**
     * The tags for the input.
     */
    public static final AlgoTag[] ALL_TAGS = new AlgoTag[] { COUNT_TAG, INDEX_TAG, ORDER_TYPE_TAG, VOLUME_TAG, PRICE_TAG, PRICE2_TAG };

    /**
     * Creates the type from its STAS description for the given exchange.
     */
    public BrokerInterventionOrderType(StasOrderType sOrderType, JExchange exchange)
    {
        super(sOrderType, exchange);
    }

    /**
     * Creates a broker intervention order type for a specified exchange.
     * @param orderTypeName the order type name - from #{@link com.peltalor.api.OrderType#getOrderType()}
     * @param exchangeName the name of the exchange
     * @param orderTypeId the order type id
     */
    public BrokerInterventionOrderType(String orderTypeName, String exchangeName, int orderTypeId)
    {
        super(orderTypeName, exchangeName, orderTypeId);
        // A broker intervention parent needs no date or time input, one volume and only a limit
        // price.
        numDatesReqd = 0;
        numTimesReqd = 0;
        numVolumesReqd = 1;
        priceTypes = PRICE_TYPES;
        ticketTypeId = 1;
    }

    /**
     * The order is always valid.
     * @return {@link ExpiryStatus#VALID }
     */
    @Override
    public ExpiryStatus getExpiryStatus()
    {
        // Always reports valid, so no exchange status can expire this order type.
        return ExpiryStatus.VALID;
    }

    /**
     * The tags #{@link BrokerInterventionOrderType#ALL_TAGS}
     */
    @Override
    public List<AlgoTag> getAlgoTags() throws AlgoException
    {
        // The fixed tag list, from count through second price, defines the input expected for each
        // placement.
        return Arrays.asList(ALL_TAGS);
    }

    /**
     * No status changes, they are always valid. Also no property changes - these are STAS objects
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
    }

    /**
     * No status changes, they are always valid. Also no property changes - these are STAS objects
     */
    @Override
    public void addPropertyChangeListener(String name, PropertyChangeListener l)
    {
    }

    /**
     * No status changes, they are always valid. Also no property changes - these are STAS objects
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
    }

    /**
     * No status changes, they are always valid. Also no property changes - these are STAS objects
     */
    @Override
    public void removePropertyChangeListener(String name, PropertyChangeListener l)
    {
    }

    /**
     * Returns false; this order type is not treated as an algo.
     */
    @Override
    public boolean isAlgo()
    {
        // Although it carries algo tags, the type reports itself as not an algo.
        return false;
    }

    /**
     * No algo constants
     */
    @Override
    public List<AlgoValue> getAlgoConstants() throws AlgoException
    {
        // A new empty list is returned on each call.
        return new ArrayList<AlgoValue>();
    }

    /**
     * Returns a suitable order type id for sub orders. At the moment this is limit.
     * @return the limit order type id (2)
     */
    public int getRecommendedSubOrderType()
    {
        // This matches the limit type id the manager looks up when building a default sub order.
        return 2; 
    }
}

package com.peltalor.api.japi;

import com.peltalor.api.AlgoPrice;
import com.peltalor.api.AlgoValue;
import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.BuySell;
import com.peltalor.api.Exchange;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * Allows the placement of broker only orders.
 *
 */
class AlgoBrokerInterventionManager implements BrokerInterventionManager
{
    /**
     * The logger for this class.
     */
    private static final Logger logger = Logger.getLogger(AlgoBrokerInterventionManager.class);

    /**
     * The {@link ResourceBundle} for this class.
     */
    private static final ResourceBundle api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");

    /**
     * The list of order waiting either for activation or for manual input of fields
     */
    private DefaultListModel pendingInterventionOrders = new DefaultListModel();

    /**
     * The associated {@link JOrderManager}
     */
    private JOrderManager orderManager;
    
    /**
     * The associated {@link JSession}
     */
    private JSession session;

//-------------------------------------------------------------------------------------

    /**
     * Creates the manager
     * @param session the session whose order manager is used
     */
    public AlgoBrokerInterventionManager(JSession session)
    {
        // The order manager is fetched once here, so later changes to the session's order manager
        // are not seen by this instance.
        orderManager = session.getOrderManager();
        this.session = session;
    }

//-------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public ListModel getPendingIntervetionOrders()
    {
        return pendingInterventionOrders;
    }

//-------------------------------------------------------------------------------------

    /**
     * Submits a parent order
     * @param order the parent order.
     * @throws OrderException if the order cannot be submitted
     */
    public void submit(Order order) throws OrderException
    {
        // Only a broker intervention order that is not completed may be split; any other order is
        // refused before an amendment is built.
        if (!brokerCanIntervene(order))
        {
            throw new OrderException(api_bundle.getString("BrokerNotSupported"));
        }
        // With no specifications supplied, the whole remaining volume goes out as one limit sub
        // order at the parent's price.
        OrderAmendment amendment = new SubOrderPlacement(order);
        orderManager.amend(order, amendment);
    }

//-------------------------------------------------------------------------------------

    /**
     * Gets the number of possible lots for the order. This method assumes that the order is a parent order.
     * @param order the parent order.
     * @return the number of possible lots i.e. the total lots yet to be named to a market.
     */
    private int getRemainingVolume(Order order)
    {
        OrderInfo info = order.getOrderInfo();
        // Remaining volume is total lots minus what each child holds as working or filled, for
        // example 10 lots with children of 3 working and 2 filled leaves 5.
        int vol = info.getLots();
        if (order.getSubObjects() != null)
        {
            for (Order subOrder : order.getSubObjects())
            {
                // Cancelled lots of a child are not subtracted, so volume freed by a child cancel
                // becomes available again.
                vol -= subOrder.getOrderInfo().getWorkingLots() + subOrder.getOrderInfo().getFilledLots();
            }
        }

        // The result can be zero or negative if children already account for the whole parent.
        return vol;
    }

//-------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void placePart(Order order, List<OrderSpecification> specifications) throws OrderException
    {
        // Every specification is checked against the parent's price before the broker check, so a
        // price error is reported first.
        for (OrderSpecification spec : specifications)
        {
            checkSpecification(order, spec, order.getOrderType());
        }
        if (!brokerCanIntervene(order))
        {
            throw new OrderException(api_bundle.getString("NoBrokerIntervention"));
        }
        // New sub orders are indexed after the existing children, so with two children the first
        // new one gets index 3.
        OrderAmendment amendment = new SubOrderPlacement(specifications, getRemainingVolume(order), order.getSubObjectCount() + 1);
        orderManager.amend(order, amendment);
    }

//-------------------------------------------------------------------------------------

    /**
     * Checks the specification in relation to the specified order. In particular the limit price must never be above the limit price of a parent buy order
     * @param order the order
     * @param spec the specification.
     * @param orderType the order type whose price requirements are checked.
     * @throws OrderException if this is not the case.
     */
    @Override
    public void checkSpecification(Order order, OrderAmendment spec, OrderType orderType) throws OrderException
    {
        // Order types that need no price skip the check entirely, so market style sub orders
        // always pass.
        if (orderType.getNumPricesReqd() > 0)
        {
            Price specedPrice = spec.getPrice();
            Price currentPrice = order.getOrderInfo().getPrice();
            if (specedPrice == null)
            {
                // A missing sub order price is let through here; the placement rejects it later if
                // the sub order type needs one.
                return;
            }

            if (currentPrice == null)
            {
                throw new OrderException(api_bundle.getString("BrokerPriceNotSet"));
            }

            // The sign of the offset decides the check: a buy child may not be priced above the
            // parent and a sell child may not be priced below it.
            int priceOffset = currentPrice.getPriceOffset(specedPrice);
            if (order.getBuySell() == BuySell.BUY && priceOffset < 0)
            {
                throw new OrderException(api_bundle.getString("BrokerPriceHigherThanParent"));
            }
            if (order.getBuySell() == BuySell.SELL && priceOffset > 0)
            {
                throw new OrderException(api_bundle.getString("BrokerPriceLowerThanParent"));
            }
        }
    }

//-------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean brokerCanIntervene(Order order)
    {
        //is a broker intervention order (type id 202) and not finished
        return (order.getOrderType().getOrderTypeId() == 202 && !order.getOrderInfo().isCompleted());
    }

//-------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPendingBrokerIntervention(Order order)
    {
        //is a broker intervention order and no children, therefore not requesting any submission or modification
        return brokerCanIntervene(order) && order.getSubObjectCount() == 0;
    }

//-------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void activateOrder(Order o) throws OrderException
    {
        // Orders other than JOrder are ignored without an error.
        if (o instanceof JOrder)
        {
            List<OrderSpecification> specs = new LinkedList<OrderSpecification>();
            specs.add(getOrderSpecFromOrderInfo((JOrder)o));
            // The specification is placed on the parent, so the remaining volume and the next
            // index come from the parent's children.
            placePart(o.getParentOrder(), specs);
        }
    }

//-------------------------------------------------------------------------------------

    /**
     * Adds a broker intervention order to the list of pending broker intervention orders.
     * <p>
     * If it is not yet in that list.
     * @param order the order to be added.
     */
    public void addPendingBrokerInterventionOrder(final JOrder order)
    {
        // The containment test stops a second listener being attached to the same order.
        if (!pendingInterventionOrders.contains(order))
        {
            pendingInterventionOrders.addElement(order);
            //listens for the case that the order leaves the broker intervention state
            new BIListener(order);
        }
    }

//*************************************************************************************

    /**
     * A listener for the leaving of the broker intervention state. Listens for changes to the order's sub objects and state.
     */
    private class BIListener implements PropertyChangeListener
    {
        /**
         * The order listened to
         */
        JOrder source;

        /**
         * Creates the listener and registers it with the order.
         * @param order the order to listen to.
         */
        public BIListener(JOrder order)
        {
            source = order;
            // Both sub object and state changes can end the pending state, so both are watched.
            source.addPropertyChangeListener("subObjects", this);
            source.addPropertyChangeListener("state", this);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Once the order has children or has completed, it is removed from the pending list,
            // detached from the order and handed back to the order manager's lists.
            if (!isPendingBrokerIntervention(source))
            {
                pendingInterventionOrders.removeElement(source);
                source.removePropertyChangeListener("subObjects", this);
                source.removePropertyChangeListener("state", this);
                orderManager.assignToList(source);
            }
        }
    }

//*************************************************************************************

    /**
     * An {@link OrderAmendment} builds a list of {@link AlgoValue}s for the parameters of the order. The individual sub order specifications are put in the right order.
     */
    private class SubOrderPlacement extends OrderAmendment
    {
//-------------------------------------------------------------------------------------

        /**
         * The {@link AlgoValue}s that will be used to populate the sub order specifications.
         */
        private List<AlgoValue> values = new LinkedList<AlgoValue>();

//-------------------------------------------------------------------------------------

        /**
         * Creates from a list of {@link OrderSpecification}s.
         * @param specifications the {@link OrderSpecification}s to be translated to {@link AlgoValue}s.
         * @param possibleLots the number of lots available. If the sum of the specified lots is more than this then an exception is thrown.
         * @param firstIndex the position in the input box for the first sub order.
         * @throws OrderException if there are too many lots specified or a required price is missing.
         */
        public SubOrderPlacement(List<OrderSpecification> specifications, int possibleLots, int firstIndex) throws OrderException
        {
            // The count is written first, then one group of index, type, volume and prices per sub
            // order, in the order given.
            values.add(new AlgoValue(BrokerInterventionOrderType.COUNT_TAG, Integer.valueOf(specifications.size())));
            int index = firstIndex;
            int specifiedLots = 0;
            for (OrderSpecification spec : specifications)
            {
                values.add(new AlgoValue(BrokerInterventionOrderType.INDEX_TAG, Integer.valueOf(index++)));
                values.add(new AlgoValue(BrokerInterventionOrderType.ORDER_TYPE_TAG, spec.getOrderType().getOrderType()));
                values.add(new AlgoValue(BrokerInterventionOrderType.VOLUME_TAG, Integer.valueOf(spec.getLots())));

                specifiedLots += spec.getLots();
                // The running total is checked after each specification, so the exception names no
                // particular entry and the values built so far are discarded.
                if (specifiedLots > possibleLots)
                {
                    throw new OrderException(api_bundle.getString("BrokerTooManyLots"));
                }
                if (spec.getOrderType().getNumPricesReqd() > 0)
                {
                    if (spec.getPrice() == null)
                    {
                        throw new OrderException(api_bundle.getString("BrokerNoPrice"));
                    }
                    values.add(new AlgoPrice(BrokerInterventionOrderType.PRICE_TAG, spec.getPrice(), spec.getTradable().getPriceFormat()));
                }
                else
                {
                    // Order types without a price still send a price field with the value "0"; the
                    // second price is simply left out.
                    values.add(new AlgoValue(BrokerInterventionOrderType.PRICE_TAG, "0"));
                }
                if (spec.getOrderType().getNumPricesReqd() > 1)
                {
                    if (spec.getPrice2() == null)
                    {
                        throw new OrderException(api_bundle.getString("BrokerNoSecondPrice"));
                    }
                    values.add(new AlgoPrice(BrokerInterventionOrderType.PRICE2_TAG, spec.getPrice2(), spec.getTradable().getPriceFormat()));
                }
            }
        }

//-------------------------------------------------------------------------------------

        /**
         * Creates a default single limit sub order for the remaining volume of the parent order.
         * @param order the parent order
         * @throws OrderException if this cannot be created.
         */
        public SubOrderPlacement(Order order) throws OrderException
        {
            //only one here, placed after any existing children.
            values.add(new AlgoValue(BrokerInterventionOrderType.COUNT_TAG, Integer.valueOf(1)));
            // The default placement is a single entry indexed after the existing children.
            values.add(new AlgoValue(BrokerInterventionOrderType.INDEX_TAG, Integer.valueOf(order.getSubObjectCount() + 1)));

            Exchange exchange = order.getTradable().getExchange();
            //find a limit order (type id 2)
            OrderType orderType = exchange.getOrderType(2);
            // The placement fails if the parent's exchange offers no order type with id 2.
            if (orderType == null)
            {
                //if no limit order stop
                throw new OrderException(MessageFormat.format(api_bundle.getString("BrokerLimitNotSupported"), exchange.getName()));
            }
            values.add(new AlgoValue(BrokerInterventionOrderType.ORDER_TYPE_TAG, orderType.getOrderType()));
            //for the remaining volume
            values.add(new AlgoValue(BrokerInterventionOrderType.VOLUME_TAG, Integer.valueOf(getRemainingVolume(order))));
            Price p = order.getOrderInfo().getPrice();
            if (p == null)
            {
                //if no price is available
                throw new OrderException(api_bundle.getString("BrokerNoPrice"));
            }
            //price comes from parent
            values.add(new AlgoPrice(BrokerInterventionOrderType.PRICE_TAG, p, order.getTradable().getPriceFormat()));
            BrokerInterventionOrderType ot = (BrokerInterventionOrderType)order.getOrderType();
            // The second price is copied from the parent without a null check, unlike the first
            // price.
            if (orderType.getNumPricesReqd() > 1)
            {
                //the second price is copied from the parent.
                values.add(new AlgoPrice(BrokerInterventionOrderType.PRICE2_TAG, order.getOrderInfo().getPrice2(), order.getTradable().getPriceFormat()));
            }
        }

//-------------------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<AlgoValue> getAlgoValues()
        {
            return values;
        }
    }

//-------------------------------------------------------------------------------------

    /**
     * Derives the specification from the order's order info
     * @param order the order.
     * @return the orderSpec
     */
    public OrderSpecification getOrderSpecFromOrderInfo(JOrder order)
    {
        OrderInfo orderInfo = order.getOrderInfo();
        OrderSpecification newSpec = null;

        // Queued orders carry their original specification; other JOrderInfo is rebuilt using the
        // unfilled lots, for example 10 lots with 4 filled gives 6.
        if (orderInfo instanceof QueuedOrderInfo)
        {
            newSpec = ((QueuedOrderInfo)orderInfo).getOrderSpecification();
        }
        else if (orderInfo instanceof JOrderInfo)
        {
            newSpec = new OrderSpecification(order.getBuySell(),
                                             order.getTradable(), 
                                             orderInfo.getTraderAccount(),
                                             orderInfo.getOrderType(),
                                             orderInfo.getPrice(),
                                             orderInfo.getPrice2(),
                                             orderInfo.getLots() - orderInfo.getFilledLots(),
                                             false,
                                             orderInfo.getOpenClose(),
                                             orderInfo.getGTD(),
                                             orderInfo.getReference());
        }
        // Returns null when the order info is of neither type.
        return newSpec;
    }

//-------------------------------------------------------------------------------------
}

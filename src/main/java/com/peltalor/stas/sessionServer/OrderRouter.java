/*
 * Routes new, amend and cancel order messages arriving from Stas connections onto the session's
 * order manager, and pushes the session's order and fill changes back to connected Stas clients.
 * The constructor registers three message listeners on the static message handlers and list
 * listeners on the session's "Stas" fills monitor and order list; dispose removes the same five,
 * so it must be called to stop routing. Inbound messages resolve tradable, account, order type,
 * prices and algo tags through the session's ref data before a specification or amendment is
 * built. Outbound, each added order gets an orderInfo property listener whose events become
 * StasOrderInfo broadcasts, and each added fill becomes a StasFill broadcast. Failures on the
 * inbound path are logged and the message is dropped with no reply.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.BuySell;
import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.IcebergOrderSpecification;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.RefDataManager;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.stas.ApiAmendOrder;
import com.peltalor.stas.ApiCancelOrder;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.SendCondition;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasOrderConstants;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.util.Disposable;
import com.peltalor.util.types.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * Stas requests order actions on Stas orders back here, but the orders
 * need to be acted upon server side. Therefore we act as the router,
 * routing the Stas order actions. Also create and send responses 
 * to Stas such as Orders and Fills.
 * 
 */
public class OrderRouter implements Disposable {
    /**
     * Shared by all instances; used for logging failed order actions, lookups and algo parsing.
     */
    private static Logger logger = Logger.getLogger(OrderRouter.class);
    /**
     * Taken from the server in the constructor; every lookup, placement, amend and cancel goes
     * through its ref data and order manager.
     */
    protected Session session;
    /**
     * Supplies the sequence numbers stamped on outgoing order updates and fills.
     */
    protected StasSessionServer server;
    
    /**
     * Listeners are kept in fields so dispose can remove the exact instances the constructor
     * registered.
     */
    private NewOrderLister orderLister = new NewOrderLister();
    private AmendListener amendListener;
    private CancelListener cancelListener;
    private SessionOrderListener sessionOrderListener;
    private FillRouter fillRouter;
    /**
     * One instance is shared by every order it is attached to; it also records which PATS ids
     * already have it, so no order is registered twice.
     */
    private OrderInfoListener orderInfoListener = new OrderInfoListener();
    
    public OrderRouter(StasSessionServer server) {
        this.server = server;
        session = server.getSession();
        // The message handlers are static, so this router receives every new, amend and cancel
        // message until dispose removes its listeners.
        ApiNewOrder.MESSAGE_HANDLER.addListener(orderLister);

        amendListener = new AmendListener();
        ApiAmendOrder.MESSAGE_HANDLER.addListener(amendListener);
        
        cancelListener = new CancelListener();
        ApiCancelOrder.MESSAGE_HANDLER.addListener(cancelListener);
        
        fillRouter = new FillRouter();
        // The fills monitor key "Stas" must match the one used in dispose, or the fill listener is
        // never removed.
        session.getFillsMonitor("Stas").addListDataListener(fillRouter);
        sessionOrderListener = new SessionOrderListener();
        session.getOrderManager().getOrders().addListDataListener(sessionOrderListener);
    }

    /**
     * Registers no listeners and leaves session and server unset.
     */
    protected OrderRouter() {
        // Do Nothing.
    }
    
    /**
     * Try to find a matched tradable matching the exchange/commodity and date.
     * There is probably a better place for this method.
     * 
     * @param exchange
     * @param commodity
     * @param contract
     * @return
     */
    public Tradable findTradable(String exchange,String commodity, String contract) {
        // Resolves in three steps: exchange by name, commodity within that exchange, then a linear
        // scan of its tradables comparing getDate() with the contract string. The first match
        // wins; a miss at any step returns null, so callers must check.
        RefDataManager refMgr = session.getRefDataManager();
        Exchange exch = (Exchange) refMgr.getExchange(exchange);
        if (exch == null) {
            // TBD Send an error response back I suppose.
            return null;
        }
        
        Commodity comm = exch.getCommodity(commodity);
        if (comm == null) {
            // TBD send an error response back, implement when we have something
            // proper to send out.
            return null;
        }
        
        ListModel tradables = comm.getTradables();
        for (int i = 0; i < tradables.getSize(); i++) {
            Tradable t = (Tradable) tradables.getElementAt(i);
            // Exact string comparison, so the contract argument must use the same date format that
            // Tradable.getDate() returns.
            if (t.getDate().equals(contract)) {
                return t;
            }
        }
        return null;
        
    }
    
    // TBD Handle errors here perhaps?
    private void amendOrder(Order order, OrderAmendment amend) {
        // An OrderException is logged and swallowed; the Stas sender receives no reply from here.
        try {
            session.getOrderManager().amend(order,amend);
        } catch (OrderException e) {
            logger.error("could not amend",e);
        }
    }
    /**
     * As with amendOrder, an OrderException is only logged and the order stays as it was.
     */
    private void cancelOrder(Order order) {
        try {
            session.getOrderManager().cancel(order);
        } catch (OrderException e) {
            logger.error("Could not cancel",e);
        }
    }
    
    /**
     * Protected so subclasses can change how a finished spec is placed; here it goes straight to
     * the order manager, and a rejection is only logged.
     */
    protected void  placeNewOrder(OrderSpecification spec,StasConnection connection) {
        try {
            session.getOrderManager().placeOrder(spec);
        } catch (OrderException e) {
            logger.error("Order exception ", e);
        } 
    }
    
    /**
     * Need to do basic error handling and logging around this.
     * @param newOrderMsg
     */
    public void handleNewOrder(ApiNewOrder newOrderMsg,StasConnection connection) {
        // Builds the spec in order: side, tradable, account, order type, prices, then the spec
        // subclass, algo values, enforced id and user, and finally placement.
        RefDataManager refMgr = session.getRefDataManager();
        BuySell buySell;
        /*
         * This is a failing in the message class, it doesn't handle the general case well,
         * and makes it complicated to write a generic message handler. We have to create buy/sell
         * code here. TBD fix that.
         */
        com.peltalor.stas.OrderSide s = newOrderMsg.getSide();
        // Any side other than BUY, SELL or TWO_SIDED, including null, becomes CROSS.
        if (s == com.peltalor.stas.OrderSide.BUY) {
            buySell = BuySell.BUY;
        } else if (s == com.peltalor.stas.OrderSide.SELL) {
            buySell = BuySell.SELL;
        } else if (s == com.peltalor.stas.OrderSide.TWO_SIDED) {
            buySell = BuySell.TWO_SIDED;
        } else {
            buySell = BuySell.CROSS;
        }
        
        // An unknown exchange, commodity or contract date stops the order here with only a log
        // entry.
        Tradable tradable = findTradable(newOrderMsg.getExchange(),newOrderMsg.getCommodity(),newOrderMsg.getContractDate());
        if (tradable == null) {
            logger.error("Could not find tradable ");
            return;
        }
        String accountName = newOrderMsg.getTraderAccount();
        // The account is looked up by name and not checked; whatever the ref data manager returns
        // is passed into the spec.
        TraderAccount account = refMgr.getTraderAccount(accountName);
        
        Exchange e = tradable.getExchange();
        // The exchange resolves the order type from the message's type value; it may be null, and
        // both the iceberg check and algo parsing guard against that.
        OrderType orderType = e.getOrderType(newOrderMsg.getOrderType());
        Price price = null;
        // Prices are optional; a null message price leaves the spec price null instead of parsing
        // it with the tradable's price format.
        if ( newOrderMsg.getPrice() != null) {
            price = tradable.getPriceFormat().getPriceFor(newOrderMsg.getPrice());
        }
        Price price2 =null;
        if (newOrderMsg.getPrice2() != null) {
            price2 = tradable.getPriceFormat().getPriceFor(newOrderMsg.getPrice2());
        } 
        
        int lots = newOrderMsg.getTargetLots();
        Date gtd = newOrderMsg.getGoodTillDate();
        String reference = newOrderMsg.getReference();
        OrderSpecification spec = null;
        // Order type id 130 selects an IcebergOrderSpecification carrying the message's min and
        // max clip sizes; every other id, and a null type, gets a plain OrderSpecification.
        if (orderType != null && orderType.getOrderTypeId() == 130) {
             spec = new IcebergOrderSpecification(buySell,tradable,
                    account,orderType,price,price2,lots, 
                    false, 0, gtd, reference,newOrderMsg.getMinClipSize(),newOrderMsg.getMaxClipSize());
        } else {
            spec = new OrderSpecification(buySell, tradable, account, orderType, price, price2, lots, false, 0, gtd, reference);
        }
        // If building any algo value throws AlgoException the whole order is dropped after
        // logging, so no order with a partial set of algo values is placed.
        if (newOrderMsg.getAlgoValues() != null) {
            try {
                populateAlgoValues(spec, orderType,newOrderMsg.getAlgoValues(), tradable);
            } catch (AlgoException e1) {
                logger.error("ALGO:", e1);
                return;
            }
        }
        // The message's order id is forced onto the spec before placement, so the order is placed
        // under the id the Stas side supplied.
        spec.setEnforcedOrderId(newOrderMsg.getOrderId());
        spec.setUser(newOrderMsg.getUserName());
        placeNewOrder(spec,connection);
    }

    public void handleAmendOrder(ApiAmendOrder amendMsg, StasConnection connection) {
        // The target order is found by comparing the message id with each session order's PATS id;
        // with no match the amend is logged and dropped.
        RefDataManager refMgr = session.getRefDataManager();
        String orderId = amendMsg.getOrderId();
        Order order = findOrder(orderId);
        if (order == null) {
            logger.error("Could not find order ");
            return;
        }       
        // Tradable and order type come from the existing order, not the message, so an amend stays
        // on the same contract and prices are parsed in that tradable's format.
        Tradable tradable = order.getTradable();
        String accountName = amendMsg.getTraderAccount();
        TraderAccount account = refMgr.getTraderAccount(accountName);
        
        Exchange e = tradable.getExchange();
        Price price = null;
        if ( amendMsg.getPrice() != null) {
            price = tradable.getPriceFormat().getPriceFor(amendMsg.getPrice());
        }
        Price price2 =null;
        if (amendMsg.getPrice2() != null) {
            price2 = tradable.getPriceFormat().getPriceFor(amendMsg.getPrice2());
        } 
        
        int lots = amendMsg.getTargetLots();
        Date gtd = amendMsg.getGoodTillDate();
        String reference = amendMsg.getReference();
        // Account, both prices, lots and reference come from the message; the two slots after lots
        // are passed as -1 and null.
        OrderAmendment amend = new OrderAmendment(account,price,price2,lots,-1,null,reference);
        amend.setUser(amendMsg.getUserName());
        try {
            // Algo strings are parsed against the existing order's type; a null string adds
            // nothing, and an AlgoException drops the amend before it is sent.
            populateAlgoValues(amend,order.getOrderType(),amendMsg.getAlgoValues(),order.getTradable());
        } catch (AlgoException e1) {
            logger.error("ALGO",e1);
            return;
        }
        if (orderId != null) {
            amendOrder(order,amend);
        }

    }
    
    public void handleCancelOrder(ApiCancelOrder cancelMsg, StasConnection connection) {
        // An id that matches no session order is ignored without a log entry or reply.
        String orderId = cancelMsg.getOrderId();
        Order order = findOrder(orderId);
        if (order != null) {
            cancelOrder(order);
        }
    }

    /* (non-Javadoc)
     * @see com.peltalor.util.Disposable#dispose()
     */
    public void dispose() {
        // Removes exactly the five listeners the constructor added, using the same handlers and
        // the same "Stas" fills monitor key.
        ApiNewOrder.MESSAGE_HANDLER.removeListener(orderLister);
        ApiAmendOrder.MESSAGE_HANDLER.removeListener(amendListener);
        ApiCancelOrder.MESSAGE_HANDLER.removeListener(cancelListener);
        session.getFillsMonitor("Stas").removeListDataListener(fillRouter);
        session.getOrderManager().getOrders().removeListDataListener(sessionOrderListener);
    }
    
    private class NewOrderLister implements StasObjectListener<ApiNewOrder> {

        public void newObject(ApiNewOrder newOrderMsg, StasConnection connection) {
            // Delegates to handleNewOrder, so a subclass overriding that method changes what
            // happens to messages from the shared handler.
            handleNewOrder(newOrderMsg,connection);
        }
    }
    
    private void populateAlgoValues(OrderAmendment spec, OrderType orderType, String algoStrings,
            Tradable tradable) throws AlgoException {
        // A null string means the message carries no algo values.
        if (algoStrings == null) {
            return;
        }
        List<Pair<String, String>> rawAlgoValueMap = new ArrayList<Pair<String, String>>();
        // Splits into entries on the separator the regex escape names, then each entry on '=';
        // each entry must hold a tag name, '=', and the raw value, giving for example the pairs
        // (A,1) and (B,2) for two entries A=1 and B=2.
        String tmp[] = algoStrings.split("\\x7C");
        for (String t : tmp) {
            String v[] = t.split("=");
            rawAlgoValueMap.add(new Pair<String, String>(v[0], v[1]));
        }

        // Tag names the order type does not define are skipped silently; each matched tag builds
        // its own value from the raw string and the tradable. An order type with no algo tags adds
        // nothing.
        if (orderType != null && orderType.getAlgoTags() != null) {
            for (Pair<String, String> tagPair : rawAlgoValueMap) {
                AlgoTag tag = getAlgoTag(orderType, tagPair.getFirst());
                if (tag != null) {
                    spec.addAlgoValue(tag.createValue(tagPair.getSecond(), tradable));
                }
            }
        }
    }
    
    /**
     * Linear search by exact tag name, first match wins; an AlgoException while reading the tags
     * becomes null, so it behaves like an unknown tag.
     */
    private AlgoTag getAlgoTag(OrderType ot, String name) {
        try {
            // The OrderType code is very screwed up, TBD fix this 
            if (ot.getAlgoTags() == null) {
                return null;
            }
            for (Iterator it = ot.getAlgoTags().iterator(); it.hasNext();) {
                AlgoTag t = (AlgoTag) it.next();
                if (t.getTag().equals(name)) {
                    return t;
                }
            }
            return null;
        } catch (AlgoException e) {
            return null;
        }
    }
    
    private void sendOrderUpdateToClients(Order order) {
        // One sequence number is drawn per update and set on both copies, replacing the order
        // info's own sequence that createOrderUpdateObject stored, so both audiences see the same
        // number.
        long sequence = server.getNextSequenceNumber();
        StasOrderInfo updateClients = createOrderUpdateObject(order,order.getOrderInfo(),true);
        StasOrderInfo updateBrokers = createOrderUpdateObject(order,order.getOrderInfo(),false);
        updateClients.setOrderSequenceNumber(sequence);
        updateBrokers.setOrderSequenceNumber(sequence);
        // The copy built with client=true goes to broker intervention connections, the other copy
        // to all other connections; the two conditions are complementary, and both refuse a null
        // object.
        StasServerSocketConnection.sendToAll(updateClients, new SendCondition(){

            public boolean shouldSend(StasObject object,
                    StasServerSocketConnection connection) {
                return (object != null) && (connection.isBrokerInterventionClient());
            }});
        StasServerSocketConnection.sendToAll(updateBrokers, new SendCondition(){

            public boolean shouldSend(StasObject object,
                    StasServerSocketConnection connection) {
                return (object != null) && (!connection.isBrokerInterventionClient());
            }});
    }
    
    private class OrderInfoListener implements PropertyChangeListener {

        // Keep track of the orders we are listening for here.
        private Set<String> orderIds = new HashSet<String>();
        public void propertyChange(PropertyChangeEvent evt) {
            // Registered only for the "orderInfo" property of session orders, so the source is
            // always an Order.
            Order order = (Order) evt.getSource();
            // The user is read from the current order info on every change, so an order whose user
            // is INTERNAL_USE_ONLY produces no broadcast for that change.
            if (!"INTERNAL_USE_ONLY".equals(order.getOrderInfo().getUser())) {
                sendOrderUpdateToClients(order);
            } 
        }
        
        public boolean isListening(String orderId) {
            // Read by SessionOrderListener before attaching this listener to a newly added order.
            return orderIds.contains(orderId);
        }
        public void setListening(String orderId,boolean listening) {
            // Passing true records the id; passing false forgets it, allowing the listener to be
            // attached again later.
            if (listening) {
                orderIds.add(orderId);
            } else {
                orderIds.remove(orderId);
            }
        }
        
    }
    
    /**
     * TBD Change this to a more general message creator
     * Create a StasOrderInfo from a Peltalor order info.
     * 
     * @param order
     * @param orderInfo
     * @return
     */
    public static StasOrderInfo createOrderUpdateObject(Order order,OrderInfo orderInfo,boolean client) {
        // Order-level facts (tradable names, order type, side, history size, parent) come from the
        // Order; state, lots, prices, times and references come from the given OrderInfo. Actual
        // and target lots are both set from orderInfo.getLots().
        StasOrderInfo result = new StasOrderInfo();
        result.setActualLots(orderInfo.getLots());
        result.setCommodity(order.getTradable().getCommodity().getName());
        result.setContractDate(order.getTradable().getDate());
        result.setExchange(order.getTradable().getExchange().getName());
        result.setExchangeID(orderInfo.getExchangeOrderId());
        result.setFilledLots(orderInfo.getFilledLots());
        result.setGoodTillDate(orderInfo.getGTD());
        result.setOrderId(orderInfo.getPATSId());
        result.setClientOrderId(orderInfo.getClientOrderId());
        result.setTimeInForce(orderInfo.getTimeInForce());

        // The numeric state is translated by converOrderState.
        result.setOrderState(converOrderState(orderInfo.getOrderState()));
        result.setOrderTypeId(order.getOrderType().getOrderTypeId());
        result.setOrderType(order.getOrderType().getOrderType());
        Price price = orderInfo.getPrice();
        // Optional prices are sent as their string form; a null price leaves the field unset.
        if (price != null) {
            result.setPrice(price.getStringValue());
        }
        Price price2 = orderInfo.getPrice2();
        if (price2 != null) {
            result.setPrice2(price2.getStringValue());
            
        }
        result.setReason(orderInfo.getReason());
        result.setReference(orderInfo.getReference());
        result.setBigReference(orderInfo.getBigReference());

        OrderSide side;
        // The reverse of the side mapping in handleNewOrder: anything not BUY, SELL or TWO_SIDED
        // is reported as CROSS.
        if( order.getBuySell() == BuySell.BUY) {
            side = OrderSide.BUY;
        } else if (order.getBuySell() == BuySell.SELL) {
            side = OrderSide.SELL;
        } else if (order.getBuySell() == BuySell.TWO_SIDED) {
            side = OrderSide.TWO_SIDED;
        } else {
            side = OrderSide.CROSS;
        }
        result.setSide(side);
        result.setTargetLots(orderInfo.getLots());
        if (orderInfo.getTraderAccount() != null) {
            result.setTraderAccount(orderInfo.getTraderAccount().getName());
        }
        result.setUser(orderInfo.getUser());
        // The position is the current size of the order history, so an order with 3 history
        // entries reports 3.
        result.setOrderHistoryPos(order.getOrderHistory().getSize());
        result.setOrderSequenceNumber(orderInfo.getSequence());
        result.setTimeExchangeAcknowledged(orderInfo.getTimeExchangeAck());
        result.setTimeExchangeReceived(orderInfo.getTimeExchangeReceived());
        result.setTimeHostReceived(orderInfo.getTimeHostReceived());
        IcebergAttributes iceberg = orderInfo.getIcebergAttributes();
        if (iceberg != null) {
            // A fixed clip size is sent as both min and max, so a fixed size of 10 gives min 10
            // and max 10; otherwise the random range is sent.
            if (iceberg.getIsFixedClipSize()) {
                result.setMaxClipSize(iceberg.getFixedClipSize());
                result.setMinClipSize(iceberg.getFixedClipSize());
            } else {
                result.setMaxClipSize(iceberg.getMaximumRandomClipSize());
                result.setMinClipSize(iceberg.getMinimumRandomClipSize());
            }
        }
        // Child orders report their parent's PATS id; orders with no parent leave the field unset.
        if (order.getParentOrder() != null) {
            result.setParent(order.getParentOrder().getOrderInfo().getPATSId());
        }
        return result;
    }
    
    // Maps API order states onto the Stas order state numbering.
    private static int converOrderState(int orderState) {
        // For example, state 7 returns PART_FILLED. States 15 and 16, zero, negatives and anything
        // above 19 have no case and fall through to TRANSFERRED.
        switch(orderState) {
            case 1:
                return StasOrderConstants.QUEUED;
            case 2:
                return StasOrderConstants.SENT;
            case 3:
                return StasOrderConstants.WORKING;
            case 4:
                return StasOrderConstants.REJECTED;
            case 5:
                return StasOrderConstants.CANCELLED;
            case 6:
                return StasOrderConstants.BALANCE_CANCELLED;
            case 7:
                return StasOrderConstants.PART_FILLED;
            case 8:
                return StasOrderConstants.FILLED;
            case 9:
                return StasOrderConstants.CANCEL_PENDING;
            case 10:
                return StasOrderConstants.AMEND_PENDING;
            case 11:
                return StasOrderConstants.ORPI_FILLED;
            case 12:
                return StasOrderConstants.ORPI_PART_FILLED;
            case 13:
                return StasOrderConstants.HELD;
            case 14:
                return StasOrderConstants.CANCELLED_HELD;
            case 17:
                return StasOrderConstants.PART_REJECTED;
            case 18:
                return StasOrderConstants.PARKED;
            case 19:
                return StasOrderConstants.CANCELLED_PARKED;
            default:
                return StasOrderConstants.TRANSFERRED;
        }
        
    }
    
    private class AmendListener implements StasObjectListener<ApiAmendOrder> {

        public void newObject(ApiAmendOrder amendMsg, StasConnection connection) {
           handleAmendOrder(amendMsg,connection);
        } 
    }
    
    private class CancelListener implements StasObjectListener<ApiCancelOrder> {

        public void newObject(ApiCancelOrder cancellationMsg, StasConnection connection) {
            handleCancelOrder(cancellationMsg,connection);
        } 
    }
    
    /**
     * Linear scan of the session's orders, first PATS id match wins; a null id matches nothing
     * since equals(null) is false, giving null.
     */
    private Order findOrder(String orderId) {
        ListModel orders = session.getOrderManager().getOrders();
        for (int i = 0; i < orders.getSize(); i++) {
            Order order = (Order) orders.getElementAt(i); 
            if (order.getOrderInfo().getPATSId().equals(orderId)) {
                return order;
            }
        }
        return null;
    }
    
    private class FillRouter implements ListDataListener {

        /**
         * Only additions to the fills monitor are routed; changes and removals are ignored.
         */
        public void contentsChanged(ListDataEvent e) {
            // Do Nothing
        }

        public void intervalAdded(ListDataEvent e) {
            ListModel fills = (ListModel) e.getSource();
            // The event's index range is inclusive at both ends, so a single added fill has index0
            // equal to index1.
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                
                Fill f = (Fill) fills.getElementAt(i);
                // Fills whose user name is INTERNAL_USE_ONLY are not broadcast; all others go to
                // every connection with no send condition.
                if (!"INTERNAL_USE_ONLY".equals(f.getUserName())) {
                    StasFill fillMsg = createFillObject(f);
                    StasServerSocketConnection.sendToAll(fillMsg,null);
                }
            }
        }

        public void intervalRemoved(ListDataEvent e) {
            // Do Nothing
        } 
    }
    
    /**
     * Protected so subclasses can alter the message; the fill's tradable must be set, while
     * account, order and price are optional and left unset when null.
     */
    protected StasFill createFillObject(Fill f) {
        StasFill result = new StasFill();
        if (f.getTraderAccount() != null) {
            result.setTraderAccount(f.getTraderAccount().getName());
        }
        Tradable tradable = f.getTradable();      
        result.setExchange(tradable.getExchange().getName());
        result.setCommodity(tradable.getCommodity().getName());
        result.setContractDate(tradable.getDate());
        result.setFillId(f.getId());
        result.setFillType(convertToStasFillType(f.getFillType()));
        if (f.getOrder() != null) {
            result.setOrderId(f.getOrder().getOrderInfo().getPATSId());
        }
        result.setLots(f.getLots());
        if (f.getTraderAccount() != null) {
            result.setTraderAccount(f.getTraderAccount().getName());
        }
        if (f.getPrice() != null) {
            result.setPrice(f.getPrice().getStringValue());
        }
        // Fill and host receive times are both stamped with the current time at conversion, not
        // taken from the fill.
        result.setFillTime(new Date());  // TBD set this on the message and send the app server the real time.
        result.setTimeHostReceived(new Date());
        // Each fill consumes one number from the server's counter through the overridable
        // getNextSequenceNumber.
        result.setReferenceSequenceNumber(getNextSequenceNumber());
        // Only BUY maps to BUY; SELL and every other value become SELL.
        result.setSide(f.getBuySell() == BuySell.BUY ? OrderSide.BUY : OrderSide.SELL);
        return result;
        
    }

    /**
     * @return the sequence number for the next fill this router creates
     */
    protected long getNextSequenceNumber() {
        // The same server counter also stamps order updates, so fills and order updates share one
        // sequence.
        return server.getNextSequenceNumber();
    }
    
    /**
     * NORMAL gives 1, EXTERNAL 2, RETAINED 5; any other type, including null, falls back to 1 like
     * NORMAL.
     */
    private static int convertToStasFillType(FillType type) {
        if (type == FillType.NORMAL) {
            return 1;
        } else if (type == FillType.EXTERNAL) {
            return 2;
        } else if (type == FillType.RETAINED) {
            return 5;
        } else {
            return 1;
        }
    }
    
    protected boolean isPrismOrder(Order order) {
        // Only order type ids 207, 10009 and 208 return true; such orders are skipped by
        // SessionOrderListener, so this router sends no order updates for them.
        int currOrderType = order.getOrderType().getOrderTypeId();
        if ((currOrderType == 207) || (currOrderType == 10009) || (currOrderType == 208)) {
            return true;
        }
        return false;
    }

    private class SessionOrderListener implements ListDataListener {

        SessionOrderListener() {
            
        }
        
        /**
         * Changes and removals in the session order list are ignored; only additions register
         * listeners.
         */
        public void contentsChanged(ListDataEvent e) {
            // Do Nothing
        }

        public void intervalAdded(ListDataEvent e) {
            ListModel model = (ListModel) e.getSource();
            // Walks the inclusive range of added orders; each qualifying order is registered once
            // per PATS id and immediately broadcast, so clients see it before any orderInfo change
            // fires.
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                Order order = (Order) model.getElementAt(i);
                if (!isPrismOrder(order)) {
                    String orderId = order.getOrderInfo().getPATSId();
                    // Checking and recording the PATS id before attaching keeps an order from
                    // getting the shared listener twice, which would send each update twice.
                    if (!orderInfoListener.isListening(orderId)) {
                        order.addPropertyChangeListener("orderInfo",orderInfoListener);
                        orderInfoListener.setListening(orderId, true);
                        // OK this is a bit of a hack...
                        sendOrderUpdateToClients(order);
                    }
                }
            }
        }

        public void intervalRemoved(ListDataEvent e) {
            // Do Nothing
        }         
    }
    

    
    
}

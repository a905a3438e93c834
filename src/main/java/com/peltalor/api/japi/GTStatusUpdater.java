/*
 * Turns good-till status messages from the server into expiry states on the session's orders,
 * fills and exchanges. newObject accepts only messages from the session's connection and defers
 * the work to the Swing event thread, where the message's relation picks the handler. For an
 * exchange relation, the named exchanges mark every working and completed order on them as well as
 * their reference-data owners. Order ids mark those orders, and fill-relation ids update either
 * all fills of a matching order or a single fill. Each changed object is passed to
 * session.updateExpiryStatusOwner, and exchange names are compared case-insensitively through the
 * set built by getSet.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.FillType;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasGTStatusUpdate;
import com.peltalor.stas.StasObjectListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Receives status updates from the server concerning the validity of orders relating to their
 * associated {@link com.peltalor.api.Exchange}s, or {@link com.peltalor.api.Fill}s.
 * <p>
 * These updates will only contain the value representing a particular {@link com.peltalor.api.Exchange}
 * or {@link com.peltalor.api.Fill}. The client application must find all relevant {@link JOrder}s
 * and attach the appropriate status.
 */
public class GTStatusUpdater implements StasObjectListener<StasGTStatusUpdate>, JAPIUpdater
{
    private static final Logger logger = Logger.getLogger(GTStatusUpdater.class);
    
    /**
     * Source of the connection, order manager and reference data manager used by every handler.
     */
    private JSession session;

    //-------------------------------------------------------------------------------------

    /**
     * Creates a new GTStatusUpdater for the supplied {@link JSession}.
     * @param session The session for which to update {@link JOrder}s
     */
    public GTStatusUpdater(JSession session)
    {
        this.session = session;
    }

    //-------------------------------------------------------------------------------------

    /**
     * Attaches the applicable ExpiryStatus to all {@link JOrder}s which
     * refereance the {@link com.peltalor.api.Exchange} in the
     * supplied {@link StasGTStatusUpdate}.
     *
     * @param object    The StasGTStatusUpdate containing the message received from the server.
     * @param connection The connection the message was received on; messages from other connections are ignored.
     */
    @Override
    public void newObject(final StasGTStatusUpdate object, StasConnection connection)
    {
        // Identity comparison: a message arriving on any connection other than the session's
        // current one is dropped before any work is queued.
        if(connection != getConnection()) {return;}
        // The update runs later on the Swing event thread, so the order and fill list models are
        // changed on the same thread as other Swing models.
        SwingUtilities.invokeLater(new Runnable() 
        {
            @Override
            public void run()
            {
                // Converted up front even for fill relations, which ignore it and read the raw GT
                // status instead.
                ExpiryStatus status = fromGTStatus(object.getGTStatus());

                StasGTStatusUpdate.GTRelation relation = object.getRelation();
                if (StasGTStatusUpdate.GTRelation.EXCHANGE == relation)
                {
                    // Message values are exchange names; getSet uppercases them so later
                    // comparisons ignore case.
                    handleExchangeRelation(getSet(object.getValues()), status, session);
                }
                else if (StasGTStatusUpdate.GTRelation.ORDER == relation)
                {
                    handleOrderRelationMessage(object, status);
                }
                else if (StasGTStatusUpdate.GTRelation.FILL == relation)
                {
                    handleFillRelationMessage(object);
                }
            }
        });
    }

    //-------------------------------------------------------------------------------------

    private void handleOrderRelationMessage(StasGTStatusUpdate object, ExpiryStatus status)
    {
        List<String> idList = object.getValues();
        for (String id : idList)
        {
            // Ids not known to the order manager are logged and skipped, so one stale id does not
            // stop the rest of the list.
            JOrder order = session.getOrderManager().getOrder(id);
            if(order == null) 
            {
                logger.warn("Status update received for unknown order: " + id);
                continue;
            }
            order.setExpiryStatus(status);
            session.updateExpiryStatusOwner(order); 
        }
    }

    //-------------------------------------------------------------------------------------

    private void handleFillRelationMessage(StasGTStatusUpdate object)
    {
        List<String> fillIds = object.getValues();
        JRefDataManager manager = session.getRefDataManager();
        for (String fillId : fillIds)
        {
            // Each id is tried first as an order id; a match updates every fill of that order, and
            // only otherwise is it looked up as a fill in the reference data.
            JOrder order = session.getOrderManager().getOrder(fillId);
            ExpiryStatusOwner statusOwner = manager.getExpiryStatusOwner(fillId);
            if(order != null) 
            {
                updateOrderFillStatus(object, order);
            } 
            else if(statusOwner == null)
            {
                logger.warn("Status update received for unknown object (Fill: " + fillId + ")");
                continue;
            }
            else if(statusOwner instanceof JFill)
            {
                updateFillStatus(object, (JFill)statusOwner);
            }
            else
            {
                // An id that resolves to a status owner other than a fill is logged as an error
                // and left unchanged.
                logger.error("Received incorrect GT relation type (UUID: " + fillId + ")");
            }
        }
    }

    //-------------------------------------------------------------------------------------

    private void updateFillStatus(StasGTStatusUpdate object, JFill statusOwner)
    {
        JFill fill = statusOwner;
        // Only RETAINED_FILL and EXPIRED change a fill; any other GT status leaves it alone and
        // sends no update. A retained fill gets its fill type changed, not its expiry status.
        if (StasGTStatusUpdate.GTStatus.RETAINED_FILL == object.getGTStatus())
        {
            fill.setFillType(FillType.RETAINED);
            session.updateExpiryStatusOwner(fill);  
        }
        else if (StasGTStatusUpdate.GTStatus.EXPIRED == object.getGTStatus())
        {
            fill.setExpiryStatus(ExpiryStatus.EXPIRED);
            session.updateExpiryStatusOwner(fill);  
        }
    }

    //-------------------------------------------------------------------------------------

    private void updateOrderFillStatus(StasGTStatusUpdate object, JOrder order)
    {
        if(order != null) 
        {
            // Update all of the order's fills with the status
            ListModel fills = order.getFills();
            // Walks the order's fill list model by index; elements that are not JFill instances
            // are skipped.
            for(int i = 0;i < fills.getSize();i++)
            {
                Object fillObj = fills.getElementAt(i);
                if(fillObj instanceof JFill)
                {
                    updateFillStatus(object, (JFill)fillObj);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------


    /**
     * Handles an exchange relation for the supplied session. This collects the exchanges whose
     * current status is inactive and marks their orders as inactive.
     */
    public static void handleExchangeRelation(JSession session)
    {
        ListModel exchangeList = session.getRefDataManager().getExchanges();
        // getSet(null) gives an empty case-insensitive set; names added below are stored
        // uppercased.
        Set<String> inactiveExchanges = getSet(null);
        for(int i = 0;i < exchangeList.getSize();i++)
        {
            Object obj = exchangeList.getElementAt(i);
            if(obj instanceof JExchange)
            {
                JExchange exchange = (JExchange)obj;
                // An exchange counts as inactive when its own exchange status, mapped to an expiry
                // status, is INACTIVE; list elements that are not JExchange are ignored.
                if(exchange.getExpiryStatus(exchange.getExchangeStatus()) == ExpiryStatus.INACTIVE)
                {
                    inactiveExchanges.add(exchange.getName());
                }
            }
        }
        // Only INACTIVE is applied here; exchanges that are active are not reset to VALID by this
        // call, and an empty set updates nothing.
        handleExchangeRelation(inactiveExchanges, ExpiryStatus.INACTIVE, session);
    }

    //-------------------------------------------------------------------------------------

    private static void handleExchangeRelation(Set<String> values, ExpiryStatus status, JSession session)
    {
        // Orders are updated before the exchange owners themselves. The loop below passes the
        // uppercased names to getExpiryStatusOwner, e.g. "ABC" for a message value "abc", and logs
        // a warning when no owner is found.
        updateStatus(status, values, session);
        JRefDataManager manager = session.getRefDataManager();
        for (String value : values)
        {
            ExpiryStatusOwner statusOwner = manager.getExpiryStatusOwner(value);
            if(statusOwner != null) 
            {
                statusOwner.setExpiryStatus(status);
                session.updateExpiryStatusOwner(statusOwner);
            }
            else
            {
                logger.warn("Received status update for unknown object (VALUE: " + value + ")");
            }
        }
    }

    //-------------------------------------------------------------------------------------

    private static void updateStatus(ExpiryStatus status, Set<String> exchangeSet, JSession session)
    {
        // An empty set skips scanning both order lists.
        if (exchangeSet.size() > 0)
        {
            // Both working and completed orders are scanned, so an order that has already finished
            // still gets the exchange's status.
            updateStatus(status, exchangeSet, session.getOrderManager().getWorkingOrders(), session);
            updateStatus(status, exchangeSet, session.getOrderManager().getCompletedOrders(), session);
        }
    }

    //-------------------------------------------------------------------------------------

    private static void updateStatus(ExpiryStatus status, Set<String> exchangeSet, ListModel orders, JSession session)
    {
        for (int i = 0;i < orders.getSize();i++)
        {
            Object o = orders.getElementAt(i);
            if (o instanceof JOrder)
            {
                JOrder order = (JOrder)o;
                // The order's exchange name goes through the set's contains override, which
                // uppercases it, so "abc" matches a stored "ABC".
                if (exchangeSet.contains(order.getTradable().getExchange().getName()))
                {
                    order.setExpiryStatus(status);
                    session.updateExpiryStatusOwner(order);  
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------
    
    @Override
    public void start()
    {
        // The handler is a static field shared by every updater, so the connection check in
        // newObject is what filters out messages from other connections.
        StasGTStatusUpdate.MESSAGE_HANDLER.addListener(this);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void stop()
    {
        // Pairs with start; until this is called the updater stays registered on the shared
        // handler.
        StasGTStatusUpdate.MESSAGE_HANDLER.removeListener(this);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public StasConnection getConnection()
    {
        // Read from the session at each call, so newObject compares against whatever connection
        // the session holds at that moment.
        return session.getConnection();
    }

    //-------------------------------------------------------------------------------------

    public static void registerUpdaters(JSession session)
    {
        session.registerUpdater(new GTStatusUpdater(session));
    }

    //-------------------------------------------------------------------------------------

    /**
     * Converts from a {@link StasGTStatusUpdate.GTStatus} to a {@link ExpiryStatus}
     * return The resultant ExpiryStatus
     */
    private static ExpiryStatus fromGTStatus(StasGTStatusUpdate.GTStatus gtStatus)
    {
        ExpiryStatus result;
        // ACTIVE maps to VALID, INACTIVE and EXPIRED map to the same-named statuses, and every
        // other value, such as RETAINED_FILL, falls back to VALID.
        if (gtStatus == StasGTStatusUpdate.GTStatus.ACTIVE)
        {
            result = ExpiryStatus.VALID;
        }
        else if (gtStatus == StasGTStatusUpdate.GTStatus.INACTIVE)
        {
            result = ExpiryStatus.INACTIVE;
        }
        else if (gtStatus == StasGTStatusUpdate.GTStatus.EXPIRED)
        {
            result = ExpiryStatus.EXPIRED;
        }
        else
        {
            result = ExpiryStatus.VALID;
        }
        return result;
    }

    //-------------------------------------------------------------------------------------

    /**
     * Returns a {@link Set} which will store/locate all key values in
     * uppercase to ensure that capitalisation is ignored.
     *
     * @param c The initial collection of values to use for the Set.
     * return A Set containing all supplied objects.
     */
    private static Set<String> getSet(Collection c)
    {
        // An anonymous HashSet that uppercases only in add and contains; other methods, such as
        // remove, use their argument unchanged.
        Set<String> set = new HashSet<String>()
        {
            @Override
            public boolean add(String name)
            {
                // Null is kept as null so it can still be stored.
                name = name != null ? name.toUpperCase() : name;
                return super.add(name);
            }

            @Override
            public boolean contains(Object o)
            {
                // Non-String arguments, including null, are reported as absent.
                if(o instanceof String)
                {
                    String obj = (String)o;
                    obj = obj.toUpperCase();
                    return super.contains(obj);
                }
                return false;
            }
        };
        if(c != null)
        {
            // HashSet.addAll goes through add, so the initial values are uppercased too; e.g.
            // ["abc", "Def"] becomes {"ABC", "DEF"}.
            set.addAll(c);
        }
        return set;
    }

    //-------------------------------------------------------------------------------------
}

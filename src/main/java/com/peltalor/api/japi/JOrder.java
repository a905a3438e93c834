/*
 * Models one trading order on the client side, holding its current order info, tradable, side,
 * parent link, child orders, fills and a sorted history of every info it has received. Server
 * updates enter through the static updateOrder, which finds or creates the order in the order
 * manager, sets amendable fields, links the parent and stamps a rising API index. It then hands
 * the info to setOrderInfo, which applies it on the Swing event thread: it drops duplicate and
 * stale updates, fixes up lots on cancels, fires property changes and reports order progress to
 * the manager. Expiry status flows from the tradable through a listener into the order and on to
 * its fills; an expired live order is cancelled locally and registered with the session.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.ChildOrderSpecification;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.ExtendedOrderSpecification;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.RefDataManager;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.AbstractOrder;
import com.peltalor.api.common.AbstractSession;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.FillMonitorThatFakesStrategyFills;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.api.common.Monitor;
import com.peltalor.api.prism.ClientPrismOrder;
import com.peltalor.api.prism.ClientVSPrincipalOrder;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.util.GUID;
import com.peltalor.util.OrderedListModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class JOrder extends AbstractOrder implements ExpiryDelegate, GUIDDelegate {
	static private final Logger logger = Logger.getLogger( JOrder.class );
	/**
	 * Kept ordered by OrderHistoryComparator, which puts higher stas or API indexes ahead for the
	 * same id. isInHistory, getLastWorkingLots and getPreviousOrderInfo treat element 0 as the
	 * latest record.
	 */
	private OrderedListModel history = new OrderedListModel( new OrderHistoryComparator() );
	/**
	 * Changed only through invokeLater in addFill and removeFill; setExpiryStatus and createFaker
	 * read it.
	 */
	private final DefaultListModel fills = new DefaultListModel();
	protected OrderInfo orderInfo; // Protected so it can be accessed from derived JBrokerInterventionOrder
	private Tradable tradable;
	private GUID guid;
	private BuySell buySell = BuySell.BUY;
	private Monitor fakeMonitor;
	protected Order parent = null; // Protected so it can be accessed from derived JBrokerInterventionOrder
	protected boolean isManaged = false; // Protected so it can be accessed from derived JBrokerInterventionOrder
	private AbstractList<Order> subOrders;
	private String batchId = null;
	private char apim = 'M';
	/**
	 * Starts at -1 and is overwritten from a child spec or by updateOrder, which only ever writes
	 * -1 or 0.
	 */
	protected int amendableFields = -1; // Protected so it can be accessed from derived JBrokerInterventionOrder
	private boolean checked;
	private String xref;
	private String xrefp;
	
	private ExpiryStatusListener expiryStatusListener;
	private ExpiryStatus expiryStatus;
    private Zombie zombie;

    /**
     * Bumped by updateOrder and reject and written into the info as its API index, so later
     * records sort ahead of earlier ones in the history when they carry no stas index.
     */
    private int latestUpdateIndex;
	
	/**
	 * Used by updateOrder for an order first seen in a server update; the caller registers it in
	 * the order manager afterwards.
	 */
	JOrder(AbstractSession session, JOrderInfo orderInfo, Tradable tradable, BuySell bs) {
		super(session);
		buySell = bs;
		update( orderInfo, tradable );
	}

	
	/**
	 * Builds an order placed locally from a spec. It registers under orderID first when the spec
	 * has a trader account, copies child and extended spec fields, then stores a QueuedOrderInfo
	 * wrapping the spec as the first history record.
	 */
	public JOrder(AbstractSession session, OrderSpecification spec, String orderID) {
		super(session);
		
		if (spec.getTraderAccount() != null) {
			OrderManager orderManager = session.getOrderManager();
			if (orderManager instanceof JOrderManager) {
				((JOrderManager) orderManager).putOrder(orderID, this);
			}
		}
		
		buySell = spec.getBuySell();
        if ( spec instanceof ChildOrderSpecification ) { 
        	ChildOrderSpecification childSpec = (ChildOrderSpecification)spec;
        	parent = childSpec.getParentOrder();
        	isManaged = childSpec.isManaged();
        	
        	//register with expiry manager
        	RefDataManager refDataManager = session.getRefDataManager();
        	// Only child orders are registered as expiry status owners, keyed by orderID, and only
        	// when the manager is a JRefDataManager.
        	if (refDataManager instanceof JRefDataManager) {
				((JRefDataManager)refDataManager).addExpiryStatusOwner(orderID, this);
			}
        		
        	amendableFields = childSpec.getAmendableFields();
        }
        if ( spec instanceof ExtendedOrderSpecification ) {
        	ExtendedOrderSpecification extendedOrderSpecification = (ExtendedOrderSpecification) spec;
        	xref = extendedOrderSpecification.getXref();
        	xrefp = extendedOrderSpecification.getXrefp();
        }
		update( new QueuedOrderInfo(spec, orderID), spec.getTradable() );
		// A broker intervention parent was assigned directly above, so it is cleared and set again
		// through setParent. With parent now null, that runs replaceWithInactive and addChild,
		// which the direct assignment skipped.
		if (parent != null && parent.getOrderType() != null && (parent.getOrderType().isBrokerIntervention())) {
			parent = null;
			setParent(((ChildOrderSpecification) spec).getParentOrder());
		}
	}

	/**
	 * Placeholder method; does nothing here.
	 */
	void setBatchCount( Integer batchCount ) {
	}
	
	/**
	 * Records the info in history, then stores info and tradable. With a non-null tradable it
	 * takes the GUID from a JTradable only if none is set yet, has the manager file the order in
	 * its lists, and in global trading attaches one expiry listener. The cast assumes the
	 * session's manager is a JOrderManager.
	 */
	protected void update( OrderInfo orderInfo, Tradable tradable ) {
		addOrderHistoryRecord( orderInfo );
		this.orderInfo = orderInfo;
		this.tradable = tradable;
		if (tradable != null) {
			if ((guid == null) && (tradable instanceof JTradable)) {
				guid = ((JTradable)tradable).getGUID();
			}
			JOrderManager om = (JOrderManager)session.getOrderManager();
			om.assignToList(this);
			if (session.isGlobalTrading()) {
				// The null check stops a second update from adding another listener. expiryStatus
				// starts null, so a new order qualifies unless it is already expired or purged.
				if (expiryStatusListener == null && getExpiryStatus() != ExpiryStatus.PURGED && getExpiryStatus() != ExpiryStatus.EXPIRED) {
					expiryStatusListener = new ExpiryStatusListener();
					tradable.addPropertyChangeListener( "ExpiryStatus", expiryStatusListener);
				}
			}	
	    }
	}
	
	public OrderType getOrderType() {
		return orderInfo.getOrderType();
	}
	
	public Tradable getTradable() {
	    return tradable;
	} 
	
	public Order getParentOrder() {
	    return parent;
	} 
	
	public OrderInfo getOrderInfo() {
		return orderInfo;
	}
	
	void setBuySell(BuySell buySell) {
		this.buySell = buySell;
	}
	
	public BuySell getBuySell() {
		return buySell;
	}

	public int getAmendableFields() {
		return amendableFields;
	}

	public javax.swing.ListModel getOrderHistory() {
		return history;
	}

	public ListModel getFills() {
		return fills;
	}

	/**
	 * Posted to the event thread. Removing before adding means a fill that is equal to one already
	 * listed moves to the end instead of appearing twice.
	 */
	void addFill( final Fill fill ) {
		SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					fills.removeElement( fill ); // ensure there are no duplicates!
					fills.addElement( fill );
				}
			});
	}

	void removeFill( final Fill fill ) {
		SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					fills.removeElement( fill );
				}
			});
	}

	public boolean isChecked() {
		return checked;
	}

	void setChecked( boolean c ) {
		checked = c;
	}

	public boolean isManaged() {
		return isManaged;
	}

	public boolean isHidden() {
		return false;
	}
	
	/**
	 * Returns false for type ids 134, 130 and 131 and for algo and broker intervention types.
	 * Example: a type 27 order whose parent is type 201 also gets false, while a type 27 order
	 * with no resolvable parent gets true.
	 */
	public boolean shouldBeAddedToPosition() {
		int orderTypeId = getOrderType().getOrderTypeId();
		boolean result = (orderTypeId != 134
			&& orderTypeId != 130
			&& orderTypeId != 131)
			&& getOrderType().isAlgo() == false
			&& getOrderType().isBrokerIntervention() == false;
		if (result) {
			Order parentOrder = findParentOrder();
			if (parentOrder != null) {
				if (parentOrder.getOrderInfo().getOrderType().getOrderTypeId() == 201
						&& orderTypeId == 27)
					result = false;
			}
		}
		return result;
	}
	
	/**
	 * Falls back from the parent field to the parent id in a JOrderInfo, looked up in the order
	 * manager, or to the parent in the spec of a QueuedOrderInfo. Returns null when none resolves.
	 */
	private Order findParentOrder() {
		Order parentOrder = getParentOrder();
		if (parentOrder == null) {
			OrderInfo orderInfo = getOrderInfo();
			if (orderInfo instanceof JOrderInfo) {
				JOrderInfo jOrderInfo = (JOrderInfo) orderInfo;
				String parentOrderId = jOrderInfo.getParentOrderId();
				if (parentOrderId != null && !parentOrderId.isEmpty()) {
					parentOrder = session.getOrderManager().getOrder(parentOrderId);
				}
			}
			else if (orderInfo instanceof QueuedOrderInfo) {
				OrderSpecification orderSpecification = ((QueuedOrderInfo) orderInfo).getOrderSpecification();
				if ( orderSpecification instanceof ChildOrderSpecification ) { 
					parentOrder = ((ChildOrderSpecification) orderSpecification).getParentOrder();
				}
			}
		}
		return parentOrder;
	}
	
	/**
	 * Returns the date and time that an order was first placed
	 */
	public Date getTimeEntered() {
		// Walks from the end of the history toward index 0 and returns the time of the first
		// record whose state is not 1 and that has a time. With an empty history it uses the
		// current info's time; it returns null if no record qualifies.
		if (history.size() > 0){
			for (int i = history.size()-1; i >= 0; i--) {
				com.peltalor.api.OrderInfo info = (com.peltalor.api.OrderInfo)history.getElementAt(i);
				if (info.getOrderState() != 1 && info.getTime() != null) {
					return info.getTime();
				}
			}
		}
		else {
			if ( orderInfo != null ) {
				return orderInfo.getTime();
			}
		}
		return null;
	}
	
	/**
	 * True only once addChild has attached at least one child.
	 */
	public boolean isCompound() {
		return getSubObjectCount() > 0;
	}

	public boolean isDrillable() {
	    return false;
	}
	
	@Override
	public int getSubObjectCount() {
		if (subOrders != null) {
			return subOrders.size();
		}
		return 0;
	}

	@Override
	public AbstractList<Order> getSubObjects() {
		return subOrders;
	}
	
	/**
	 * Applies one server update. A known order gets its incoming info adjusted and passed to
	 * setOrderInfo, which may apply it later on the event thread; a new order is built as a JOrder
	 * or JBrokerInterventionOrder, takes the info through its constructor and is registered under
	 * its id. Every path then sets amendable fields, links or parks the parent, shows the update
	 * to any validator, and stamps the next API index.
	 */
	public static JOrder updateOrder(JSession session, JOrderInfo jOrderInfo, Tradable tradable, BuySell buySell, String xRef, char apim) {
		JOrder order;
		
		JOrderManager orderManager = session.getOrderManager();
		order = orderManager.getOrder(jOrderInfo.getPATSId());
		
		if ( order == null ) {			
			if ( jOrderInfo.getOrderType().isBrokerIntervention()) {
				order =  new JBrokerInterventionOrder(session, jOrderInfo, tradable, buySell);
			} else {
				order =  new JOrder(session, jOrderInfo, tradable, buySell);
			} 
			
			orderManager.putOrder( jOrderInfo.getPATSId(), order );
		} else {
			// A cancelled update for a deactivated order is rewritten to state 15 and the flag is
			// cleared before the info is applied.
			if ( order.orderIsDeactivated && jOrderInfo.isCancelled() ) {    // order might need fields reset
				
				jOrderInfo.changeOrderState( 15 );
				order.orderIsDeactivated = false;
			}
			
			// Example: a state 9 update with 0 lots for an order whose current info has 10 lots is
			// stored with 10 lots.
			if ( jOrderInfo.getOrderState() == 9 ) {   // keep the previous lots if the update carries none
				if ( jOrderInfo.getLots() == 0 && order.getOrderInfo() != null ) {
					jOrderInfo.setLots( order.getOrderInfo().getLots() );
				}
			}
			 
			// isCancelledByAnotherUser is false when the update carries no user or the order has
			// no info. Exceptions from the parent cancel are logged, so the update is still
			// applied below.
			if ( (jOrderInfo.isCancelled() && isCancelledByAnotherUser(order, jOrderInfo))
					&& order.getParentOrder() instanceof ClientVSPrincipalOrder ) {
				// a leg cancelled by another user also cancels its prism client parent
				
				try {
					ClientPrismOrder prismOrder = ((ClientVSPrincipalOrder) order.getParentOrder()).getPrismOrder();					
					if(prismOrder != null && !prismOrder.isAutoCancelled()){
						((ClientVSPrincipalOrder) order.getParentOrder()).cancel(order);
					}
				} catch (Exception e) {
					logger.error("Error at cancelling parent order of an cancelled principal prism leg", e);
				}
			}
			
			// setOrderInfo keeps this same jOrderInfo object, so the amendable fields and API
			// index written to it below reach the stored info even when it is applied later.
			order.setOrderInfo( jOrderInfo );
			order.setBuySell( buySell );
		}
		
		// Orders without a type, auto created orders, fix algo orders and orders with
		// amending disabled get no amendable fields; all other orders get all of them.
		OrderType oType = jOrderInfo.getOrderType();
		// isAmendDisabled is true for type id 200 and for children of a wholesale parent.
		if ( oType != null && !oType.isAutoCreated() && !oType.isFixAlgo()
				&& !order.isAmendDisabled() ) {
			order.amendableFields = -1;
		} else {
			order.amendableFields = 0;
		}
		jOrderInfo.setAmendableFields( order.getAmendableFields() );
		
		String poid = jOrderInfo.getParentOrderId();
		// A blank parent id, "0", or an update in state 25 leaves the parent link alone. A parent
		// id not yet known to the manager parks the order as an orphan under that id.
		if ( poid != null && poid.trim().length() > 0 &&  !poid.equals("0") && jOrderInfo.getOrderState() != 25) {
			
			Order parent = orderManager.getOrder(jOrderInfo.getParentOrderId());
			if ( parent == null ) {
				orderManager.addOrphanOrder( order, jOrderInfo.getParentOrderId() );
			} else {
				order.setParent( parent );
			}
		}
		
		if ( orderManager.getOrderValidator() != null ) {
			orderManager.getOrderValidator().orderUpdate( order, jOrderInfo );
		}
		
		if ( xRef != null ) {
			order.setXrefp(xRef);
		}
		order.setApim(apim);
		order.latestUpdateIndex++;
		jOrderInfo.setApiIndex(order.latestUpdateIndex);
		
		return order;
	}
	
	/**
	 * When a parent is already set and the new parent is a JOrder, this order is removed from the
	 * current parent's children. Otherwise, a broker intervention new parent first absorbs a
	 * matching inactive child through replaceWithInactive. The order is then added to the new
	 * parent's children and refiled by the manager.
	 */
	void setParent(Order parent) {
		if (this.parent != null && parent instanceof JOrder) {
			((JOrder)this.parent).removeChild(this);
		} else if ( parent != null && parent.getOrderType() != null && parent.getOrderType().isBrokerIntervention() ) {
			replaceWithInactive( parent );
		}
		this.parent = parent;
		// we really should have a getSubOrders() in our superclass
		if (parent instanceof JBrokerInterventionOrder) {
			((JBrokerInterventionOrder)parent).addChild(this);
		} else if (parent instanceof JOrder) {
			((JOrder)parent).addChild(this);
		}
		
		JOrderManager om = (JOrderManager)getSession().getOrderManager();
		om.assignToList(this);
		
	}
	
	/**
	 * Searches sub-orders of a Broker Intervention "parent" for an inactive order matching this one and
	 * removes it from the "parent", moving its children to this order.
	 */
	protected void replaceWithInactive(Order parent) {
		// A match must be in state 15 or 25, not deactivated, and have the same lots, an equal
		// non-null price, the same side, and the same tradable and type by reference. Only the
		// first match is taken; it is removed from the parent's list and its children are added to
		// this order's sub-orders.
		if ( parent.getSubObjects() == null ) {
			return;
		}
		Order orderToReplace = null;
		for (Order o : parent.getSubObjects()) {
			if ( (o.getOrderInfo().getOrderState() == 15 || o.getOrderInfo().getOrderState() == 25) 
				&& !(o instanceof JOrder && ((JOrder)o).orderIsDeactivated)
				&& o.getOrderInfo().getLots() == this.getOrderInfo().getLots()
				&& o.getOrderInfo().getPrice() != null
				&& o.getOrderInfo().getPrice().equals(this.getOrderInfo().getPrice())
				&& o.getBuySell() == this.getBuySell()
				&& o.getTradable() == this.getTradable()
				&& o.getOrderType() == this.getOrderType() ) {
					orderToReplace = o;
				break;
			}
		}
		if (orderToReplace != null) {
			parent.getSubObjects().remove(orderToReplace);
			if ( orderToReplace.getSubObjects() != null ) {
				for (Order co : orderToReplace.getSubObjects()) {
					this.addChild(co);
				}
			}
		}
	}
	
	/**
	 * Inserts at index 0, so the newest child comes first. For a type 134 parent the list is then
	 * re-sorted by sub-order identifier, then by sequence. Example: identifiers 2 and 1 put the
	 * child with 1 first. The null-valued subObjects event tells listeners to reread the list.
	 */
	protected void addChild( Order jOrder ) {
		//Add to start of list so that new client orders are first in subOrders
		if ( subOrders == null ) {
			subOrders = new ArrayList<Order>();			
		}
		subOrders.add(0, jOrder);
		
		if (getOrderType().getOrderTypeId() == 134) {
			Collections.sort(subOrders, new Comparator<Order>() {
				public int compare(Order one, Order two) {
					int result = one.getOrderInfo().getSubOrderIdentifier() - two.getOrderInfo().getSubOrderIdentifier();
					if (result == 0) {
						result = (int) (one.getOrderInfo().getSequence() - two.getOrderInfo().getSequence());
					}
					return result;
				}			
			});
		}
		
		firePropertyChange( "subObjects", null, null );
	}
	
	/**
	 * Sums the children's working lots, or returns 0 with no children. Example: children working 3
	 * and 5 give 8.
	 */
	protected int calculateWorking() { 
		
		int sumOfWorkingLotsChildren = 0;
		if ( getSubObjects() == null ) {
			return 0;
		}
		
		for (Order child : getSubObjects() ) {
			sumOfWorkingLotsChildren += child.getOrderInfo().getWorkingLots();
		}
		
		return sumOfWorkingLotsChildren;
	}
	
	/**
	 * Writes only when the sum differs, so an unchanged total leaves the info as it is.
	 */
	private void updateWorkingLots() {
		
		int currentWorkingLots = getOrderInfo().getWorkingLots();
		int newWorkingLots = calculateWorking();
		
		if ( currentWorkingLots!=newWorkingLots ) {
			getOrderInfo().setWorkingLots(newWorkingLots);
		}
	}
	
	private static boolean isCancelledByAnotherUser(JOrder order,
			JOrderInfo orderInfo) {
		boolean isCancelledByAnotherUser = false;
		
		if (orderInfo.getUser() != null && 
				order.getOrderInfo() != null && 
				!orderInfo.getUser().equals(order.getOrderInfo().getUser())) {
			isCancelledByAnotherUser = true;
		}
		return isCancelledByAnotherUser;
	}


	/**
	 * Called from setParent on the current parent; it fires the same subObjects event as addChild.
	 */
	private void removeChild( JOrder jOrder ) {
		if ( subOrders == null ) {
			return;
		}
		
		subOrders.remove( jOrder );
		
		firePropertyChange( "subObjects", null, null );
	}
	
	/**
	 * If the new info matches the record at index 0, that record is dropped first, so a repeated
	 * update replaces it instead of stacking. setOrderInformation calls this before its duplicate
	 * and stale checks, so even an ignored update is recorded.
	 */
	protected void addOrderHistoryRecord( OrderInfo newOrderInfo ) {
		if ( isInHistory( newOrderInfo ) ) {
			history.remove( 0 );
		} 
		history.addElement( newOrderInfo );
	}

	protected void clearHistory() {
	    history.clear();
	}
	
	/**
	 * On the event thread the info is applied at once. After the session download completes it is
	 * queued and the call returns. Before that, the caller blocks until it has been applied.
	 * Exceptions from the blocking path are only logged.
	 */
	void setOrderInfo( final OrderInfo orderInfo ) {
		if ( SwingUtilities.isEventDispatchThread() ) {
			setOrderInformation( orderInfo );
			
		} else if ( getSession().isDownloadComplete() ) {
			SwingUtilities.invokeLater( 
					new Runnable() {
						public void run() {
							setOrderInformation( orderInfo );
						}
					});
			
		} else {
			try {
				SwingUtilities.invokeAndWait( 
					new Runnable() {
						public void run() {
							setOrderInformation( orderInfo );
						}
					});
			} catch ( InterruptedException e ) {
				logger.error( "---", e );
				
			} catch ( InvocationTargetException e ) {
				logger.error( "---", e );
			}
		}
	}
	
	/**
	 * Compares against index 0 only. Working lots also count as matching when the stored record's
	 * working lots are negative, and text fields go through isEqual, so null and "" are treated as
	 * equal.
	 */
	private boolean isInHistory( OrderInfo orderInfo ) {
	
		boolean isInHistory = false;
		if ( history.size() > 0 ) {
			OrderInfo historyOrderInfo = ( OrderInfo ) history.get( 0 );
			if ( orderInfo.getLots() == historyOrderInfo.getLots() &&
					(orderInfo.getWorkingLots() == historyOrderInfo.getWorkingLots() || historyOrderInfo.getWorkingLots()<0) && 
					orderInfo.getOrderState() == historyOrderInfo.getOrderState() &&
					isEqual(orderInfo.getPATSId(), historyOrderInfo.getPATSId()) &&
					isEqual(orderInfo.getReference(), historyOrderInfo.getReference()) &&
					isEqual(orderInfo.getGTD(), historyOrderInfo.getGTD())  &&
					isEqual(orderInfo.getPrice(), historyOrderInfo.getPrice()) &&
					isEqual(orderInfo.getTraderAccount(), historyOrderInfo.getTraderAccount()) &&
					isEqual(orderInfo.getOrderType(), historyOrderInfo.getOrderType()) &&
					isEqual(orderInfo.getShortDescription(), historyOrderInfo.getShortDescription()) &&
					isEqual(orderInfo.getReason(), historyOrderInfo.getReason())) {
				isInHistory = true;
			} 
		} 
		
		return isInHistory;
	}

	private boolean isAmendDisabled() {
		boolean isAmendDisabled = false;
		
		if(getOrderType() != null && getOrderType().getOrderTypeId() == 200) {
			isAmendDisabled = true;
		} else if(getParentOrder() != null && getParentOrder().getOrderType() != null &&
	       getParentOrder().getOrderType().isWholeSale()) {
			isAmendDisabled = true;
		}
		
		return isAmendDisabled;
	}
	
	/**
	 * Same reference or equals gives true, as does null against "". Example: null against "x"
	 * gives false.
	 */
	private boolean isEqual( Object object1, Object object2 ) {
		// comparison that is safe with null objects
		boolean isEqual = false;
		if ( object1 == object2 ) {
			isEqual = true;
		} else if ( object1 != null && object2 != null) {
			if (object1.equals( object2	)){
				isEqual = true;
			}
		// treat null for a String as equivalent to empty string
		} else if ( (object1 == null && object2.equals("") )
				|| (object2 == null && object1.equals("") )) {
			isEqual = true;
		}
		return isEqual;
	}

	/**
	 * Records history first, then, when there is earlier info, returns on an equal info and
	 * re-registers the order when the id changed. When the id is unchanged it drops stale or
	 * out-of-sequence updates. It then fixes lots on a cancel, stores the info, refiles, reports
	 * progress, fires field changes and refreshes broker intervention working lots. The
	 * reparenting of a remotely deactivated order at the end runs even for a first info.
	 */
	protected void setOrderInformation( OrderInfo orderInfo ) {
		OrderInfo oldInfo = this.orderInfo;
		addOrderHistoryRecord( orderInfo );
		
		if ( oldInfo != null ) {
			
			if ( oldInfo.equals(orderInfo) ) {
				logger.warn( "Ignored duplicate order info " + orderInfo );
				return;
			} 
			
			if ( !oldInfo.getPATSId().equals(orderInfo.getPATSId()) ) {
				JOrderManager orderManager = (JOrderManager)session.getOrderManager();
				orderManager.putOrder( orderInfo.getPATSId(), this );
			}
			// ignore stale updates, except for broker intervention orders
			else if (orderInfo.stasIndex() > 0 && orderInfo.stasIndex() < oldInfo.stasIndex()) {
				if (getOrderType() == null || !getOrderType().isBrokerIntervention()) {
					return;
				}
			}
			else if (orderInfo.getSequence() > 0 && oldInfo.getSequence() > orderInfo.getSequence()) {
				logger.warn( "Order update out of sequence " + orderInfo );
				return;
			}
			
			if ( orderInfo instanceof JOrderInfo && orderInfo.isCancelled() ) {
				JOrderInfo jOrderInfo = ( JOrderInfo )orderInfo;
				// Cancelled lots come from getLastWorkingLots. Example: amount requested 0, 4
				// cancelled and 6 filled gives 10 lots; otherwise lots become the amount
				// requested.
				jOrderInfo.setCancelledLots( getLastWorkingLots() );
				if ( jOrderInfo.getAmountRequested() == 0 ) {  // when cancelled after modify, canclled lots replaces requested
					jOrderInfo.setLots( jOrderInfo.getCancelledLots() + jOrderInfo.getFilledLots() );
				} else {
					jOrderInfo.setLots( jOrderInfo.getAmountRequested() );
				}
				if ( oldInfo.isCancelled() ) {      // case where there are multiple cancels with no modify
					JOrderInfo oldJOrderInfo = (JOrderInfo)oldInfo;
					oldJOrderInfo.setLots( jOrderInfo.getLots() );
				}
			}
				
			
			this.orderInfo = orderInfo;
			JOrderManager om = (JOrderManager)getSession().getOrderManager();
			// Refiling happens only when completion changes or either record lacks a trader
			// account.
			if (orderInfo.isCompleted() != oldInfo.isCompleted() 
					|| orderInfo.getTraderAccount() == null   // to avoid invalid reason for matching internal order and external fill
					|| oldInfo.getTraderAccount() == null ) {
				om.assignToList(this);
			}

			notifyOrderStateChange(om, oldInfo, orderInfo);

			firePropertyChange( "state", oldInfo.getOrderState(), orderInfo.getOrderState() );
			firePropertyChange( "lots",  oldInfo.getLots(), orderInfo.getLots() );
			firePropertyChange( "filledLots", oldInfo.getFilledLots(),orderInfo.getFilledLots());
			firePropertyChange( "patsID", oldInfo.getPATSId(), orderInfo.getPATSId()  );
			firePropertyChange( "traderAccount", oldInfo.getTraderAccount(), orderInfo.getTraderAccount() );
			firePropertyChange( "prices", oldInfo.getPrice(), orderInfo.getPrice() );
			firePropertyChange( "orderInfo", oldInfo, orderInfo );
			
			// A child with a JOrder parent has that parent recomputed; otherwise the order
			// recomputes itself, and only for a broker intervention type.
			JOrder orderToUpdate = (getParentOrder() instanceof JOrder) ? (JOrder)getParentOrder() : this;
			
			if ( orderToUpdate.getOrderType() != null && orderToUpdate.getOrderType().isBrokerIntervention() ) {
				orderToUpdate.updateWorkingLots();
			} 
		}
		
		if ( orderInfo instanceof JOrderInfo ) {
			// The replaced order and each of its JOrder children move under this order. The child
			// list is copied first because setParent removes each child from replacedOrder's list
			// during the loop.
			String idOfReplacedOrder = ((JOrderInfo)orderInfo).getOrderIdOfRemoteDeactivatedOrder();
			if (idOfReplacedOrder != null) {
				JOrderManager orderManager = (JOrderManager)session.getOrderManager();
				JOrder replacedOrder = orderManager.getOrder(idOfReplacedOrder);
				if (replacedOrder != null) {
					replacedOrder.setParent(this);
					if (replacedOrder.getSubObjectCount() > 0) {
						for (Order o : new ArrayList<Order>(replacedOrder.getSubObjects())) {
							if (o instanceof JOrder)
								((JOrder) o).setParent(this);
						}
					}
				}
			}
		}
	}

	/**
	 * Scans from index 0 and returns actual lots minus filled lots of the first record in state 9,
	 * or not completed and not pending. Example: actual 10 and filled 3 gives 7. It falls back to
	 * the current info.
	 */
	private int getLastWorkingLots() {
		ListModel orders = getOrderHistory();
		for (int i = 0; i < orders.getSize(); i++) {
			OrderInfo orderInfo = (OrderInfo)orders.getElementAt(i);
			if (orderInfo.getOrderState() == 9
				|| (orderInfo.isCompleted() == false && orderInfo.isPending() == false))
				return orderInfo.getActualLots()-orderInfo.getFilledLots();
		}
		
		return getOrderInfo().getActualLots()-getOrderInfo().getFilledLots();
	}	
	
	private JSession getSession() {
		return (JSession) session;
	}

	public String getBatchId() {
	    return batchId;
	}

	void setBatchId(String batchId) {
	    this.batchId = batchId;
	}

	/**
	 * Wraps the current info in a RejectedOrderInfo with the next API index. setOrderInfo may
	 * defer, so the session can be notified before the order holds the rejected info.
	 */
	public void reject(String reason) {
	    OrderInfo oi = getOrderInfo();
	    RejectedOrderInfo newOi = new RejectedOrderInfo(reason, oi);
	    ++latestUpdateIndex;
	    newOi.setApiIndex(latestUpdateIndex);
	    setOrderInfo(newOi);
	    ((JSession)session).notifyOrderInfoUpdate(newOi);
	}

    public void externalCancel() {
        OrderInfo oi = getOrderInfo();
        // Pairs the current info with the record at history index 1, or null when there is none.
        OrderInfo newOi = new ExternalCanceledOrderInfo(oi, getPreviousOrderInfo());
        setOrderInfo(newOi);
    }

    private OrderInfo getPreviousOrderInfo() {
        ListModel history = getOrderHistory();
        return history.getSize() > 1 ? (OrderInfo) history.getElementAt( 1 ) : null;
    }

    /**
     * Example: "Temp5" against "123" puts the temporary id after, and "200" against "100" puts
     * "200" first by descending string order. Records with the same id and sequence compare 0;
     * otherwise the higher stas index comes first, then the higher API index, and a JOrderInfo
     * comes first when neither index is usable.
     */
    private static class OrderHistoryComparator implements Comparator<OrderInfo> {
		public int compare(OrderInfo o1, OrderInfo o2) {
		    String id1 = o1.getPATSId();
		    String id2 = o2.getPATSId();
		    
		    long seq1 = o1.getSequence();
		    long seq2 = o2.getSequence();
		    
		    if (o1 == o2) {
			return 0;
		    }
		    if (id1.startsWith("Temp") && !id1.equals(id2)) {
			return 1; // a temporary id less than an actual id
		    }
		    if (id2.startsWith("Temp") && !id1.equals(id2)) {
			return -1; // a temporary id less than an actual id
		    }
		    if (!id1.equals(id2)) {
			return id2.compareTo(id1);
		    }
		    if (seq1 == seq2) {
			return 0;
		    }
		    if (o2.stasIndex() >= 0 &&  o1.stasIndex() >= 0) {
			return o2.stasIndex() - o1.stasIndex();
		    }
		    else if (o2.apiIndex() >= 0 &&  o1.apiIndex() >= 0) {
			return o2.apiIndex() - o1.apiIndex();
		    }
		    else if (o1 instanceof JOrderInfo) {
			return -1;
		    }
		    else {
			return 1;
		    }
		}
	}

	/**
	 * Creates the fake monitor on first use, seeded with the current fills, then returns its list
	 * for the tradable's code. It needs a non-null tradable.
	 */
	public ListModel getLogicalFills() {
		if (fakeMonitor == null) {
			createFaker();
		}
		return fakeMonitor.getMonitor(tradable.getCode());
	}

	private void createFaker() {
		fakeMonitor = new FillMonitorThatFakesStrategyFills(fills, getSession());
		synchronized(fills) {
			for (int i = 0; i < fills.getSize(); i++) {
				fakeMonitor.add(fills.getElementAt(i));
			}
		}
	}

	public GUID getGUID() {
		return guid;
	}
	
	
	public ExpiryStatus getExpiryStatus() {
		return expiryStatus;
	}
	

	/**
	 * Passes the given status to each fill, cast to JFill, and has the session update that fill as
	 * an owner unless the order ended up purged. Fills receive it even when updateExpiryStatus
	 * ignored it.
	 */
	@Override
	public void setExpiryStatus(ExpiryStatus expStatus) {
		updateExpiryStatus(expStatus);
		
		// unless purged, pass the status on to the fills
		if (this.expiryStatus != ExpiryStatus.PURGED) {
			int size = fills.getSize();
			for (int i = 0; i < size; i++) {
				JFill fill = (JFill)fills.get(i);
				fill.setExpiryStatus(expStatus);
				((JSession)session).updateExpiryStatusOwner(fill);
			}
		}
	}

	/**
	 * Removes the order from the order manager, then drops every property listener.
	 */
	@Override
	public void removeExpired() {
		// remove ourselves from the session
		JSession session = getSession();
		if (session != null) {
			session.getOrderManager().removeOrder(this);
		}
		// remove all listeners
		removeAllPropertyChangeListeners();
	}

	public void setZombie(Zombie z) {
		zombie = z;
	}

	
	/**
	 * Ignores null or unchanged values; a purged order never changes. Once expired, only purged is
	 * accepted. Example: EXPIRED then EXPIRED is ignored, and EXPIRED then PURGED goes through.
	 * Going expired cancels a live order through externalCancel and registers it with the session
	 * before the change fires.
	 */
	private void updateExpiryStatus(ExpiryStatus s) {
		if (s != null && s != expiryStatus && expiryStatus != ExpiryStatus.PURGED) {
			if (expiryStatus == ExpiryStatus.EXPIRED && s != ExpiryStatus.PURGED) {
				return;
			}
			ExpiryStatus old = expiryStatus;
			expiryStatus = s;
			if (expiryStatus == ExpiryStatus.EXPIRED) {
				if (getOrderInfo().isCompleted() == false) {
					externalCancel();	// the order is effectively cancelled at this point
				}
				session.registerExpired(this);
			}
			super.firePropertyChange("ExpiryStatus", old, expiryStatus);
		}
	}
	
	/**
	 * On a state change: 4 and 17 report code 3; 5, 6, 14 and 24 report 2; 8 reports 6; other
	 * states report nothing unless handled below. With an unchanged state, further checks may
	 * report codes 1 or 4.
	 */
	private void notifyOrderStateChange(JOrderManager om, OrderInfo oldOrderInfo, OrderInfo newOrderInfo) {
		if (oldOrderInfo == null || newOrderInfo.getOrderState() != oldOrderInfo.getOrderState()) {
			switch (newOrderInfo.getOrderState()) {
			case 3:
			case 7:
			case 12:
			case 13: {
				// Entering state 3, 7, 12 or 13 with no earlier info or from state 2 reports 0.
				// From 10 it reports 4 with a reason and 1 without one; from 9 it reports 5 or 2.
				// Other earlier states report nothing.
				if (oldOrderInfo == null || oldOrderInfo.getOrderState() == 2) {
					om.notifyOrderProgress(0, this);
				}
				else {
					int oldOrderState = oldOrderInfo.getOrderState();
					if (oldOrderState == 10) {
						String reason = newOrderInfo.getReason();
						if (reason != null && reason.isEmpty() == false) {
							om.notifyOrderProgress(4, this);
						}
						else {
							om.notifyOrderProgress(1, this);
						}
					}
					else if (oldOrderState == 9) {
						String reason = newOrderInfo.getReason();
						if (reason != null && reason.isEmpty() == false) {
							om.notifyOrderProgress(5, this);
						}
						else {
							om.notifyOrderProgress(2, this);
						}
					}
				}
				break;
			}
			case 4:
			case 17: {
				om.notifyOrderProgress(3, this);
				break;
			}
			case 5:
			case 6:
			case 14:
			case 24: {
				om.notifyOrderProgress(2, this);
				break;
			}
			case 8: {
				om.notifyOrderProgress(6, this);
				break;
			}
			default:
				break;
			} // switch order state
		}
		else {
			// An unchanged state 13 with different lots, price or trader account reports 1. Prices
			// compare by value when both exist, and by reference when either is null, so two null
			// prices count as equal.
			if (newOrderInfo.getOrderState() == 13
					&& (newOrderInfo.getLots() != oldOrderInfo.getLots()
					|| (newOrderInfo.getPrice() == null || oldOrderInfo.getPrice() == null
						? newOrderInfo.getPrice() != oldOrderInfo.getPrice()
						: newOrderInfo.getPrice().getPrice() != oldOrderInfo.getPrice().getPrice())
					|| !isEqual(newOrderInfo.getTraderAccount(), oldOrderInfo.getTraderAccount()))) {
				om.notifyOrderProgress(1, this);
			} else if(isPostOrderRejected(oldOrderInfo, newOrderInfo)) {
				om.notifyOrderProgress(4, this);
			}
		}		
	}

	/**
	 * True only when both records are in state 8 or both are in state 6, and the new info has a
	 * non-empty reason different from the old one.
	 */
	private boolean isPostOrderRejected(OrderInfo oldOrderInfo,
			OrderInfo newOrderInfo) {
		boolean isPostOrderRejected = false;
		
		boolean bothOrdersStateFilled = (newOrderInfo.getOrderState() == 8)
				&& (oldOrderInfo.getOrderState() == 8);
		
		boolean bothOrdersStateBC = (newOrderInfo.getOrderState() == 6)
				&& (oldOrderInfo.getOrderState() == 6);
		
		if ((bothOrdersStateFilled || bothOrdersStateBC)
				&& newOrderInfo.getReason() != null
				&& !newOrderInfo.getReason().isEmpty()
				&& !newOrderInfo.getReason().equals(oldOrderInfo.getReason())) {
			isPostOrderRejected = true;
		}
		return isPostOrderRejected;
	}

	public String getXref() {
		return xref;
	}

	public String getXrefp() {
		return xrefp;
	}

	private void setXrefp(String xrefp) {
		this.xrefp = xrefp;
	}

	public char getApim() {
		return apim;
	}

	void setApim(char apim) {
		this.apim = apim;
	}

    @Override
    public String toString() {
    	if ( orderInfo != null ) {
    		return orderInfo.getPATSId();
    	}
    	return "No Order Info";
    }

	/**
	 * Walks to the root ancestor. If the manager returns a positive batch type for its type, it
	 * takes the ancestor's batch id, or else the new order's own id, and stores it here and on
	 * newOrder. Without a parent nothing is set.
	 */
	public void createBatchParams(ApiNewOrder newOrder) {
		if (this.parent != null) {
			Order ancestor = parent;
	        while (ancestor.getParentOrder() != null)
	        	ancestor = ancestor.getParentOrder();
			int batchType = JOrderManager.getBatchType(ancestor.getOrderType());
			if (batchType > 0) {
				batchId = JOrderManager.getBatchId(ancestor);
				if (batchId == null) {
					batchId = newOrder.getOrderId(); // if ancestor is master then make both ids same
				}
				newOrder.setBatchId(batchId);
				newOrder.setBatchType(batchType);
			}
		}
	}
	 
	/**
	 * When the tradable reports EXPIRED, the order is set expired and the listener unregisters
	 * itself, so it acts once; other statuses are ignored.
	 */
	private class ExpiryStatusListener implements PropertyChangeListener  {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("ExpiryStatus")) {
				if (tradable.getExpiryStatus() == ExpiryStatus.EXPIRED) {
					JOrder.this.setExpiryStatus(ExpiryStatus.EXPIRED);
					if (expiryStatusListener != null) {
						tradable.removePropertyChangeListener("ExpiryStatus", expiryStatusListener);
						expiryStatusListener = null;
					}
				}
			}
		}
	}
	
}

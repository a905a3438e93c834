/*
 * Routes demo orders into a MatchingEngine owned by this manager, and forwards price updates to
 * the same engine, with the manager set to synchronous mode. Placement fixes an order id, runs the
 * optional validator, fills in the user and builds a DemoOrder. It then either adds the order to
 * the engine or kills it when its order type is unsupported. Amend and cancel first publish a new
 * DemoOrderInfo carrying a numeric state, then call the engine, publish a copy holding the
 * exception message if the engine refuses, and finally call updateState. Activation, deactivation
 * and checking always throw, while flatten, reverse, fill removal and cancel-on-exit do nothing.
 */
package com.peltalor.api.demo;

import com.peltalor.api.BuySell;
import com.peltalor.api.Fill;
import com.peltalor.api.InactiveType;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.demo.matching.MatchingBehaviour;
import com.peltalor.api.demo.matching.MatchingEngine;
import com.peltalor.api.japi.JOrder;
import com.peltalor.api.japi.JOrderManager;

import javax.swing.SwingUtilities;

/**
 * The demo OrderManager.
 */
public class DemoOrderManager extends JOrderManager {
	
	/**
	 * Created once in the constructor and shared by placement, amend, cancel and both price update
	 * methods.
	 */
	private MatchingEngine matchingEngine;
	
	public DemoOrderManager(DemoSession session) {
		super(session);
		setSynchronous(true);
		matchingEngine = new MatchingEngine();
	}
	
	/**
	 * Never activates anything: an inactive order gets UnsupportedOperationException and any other
	 * order gets OrderException.
	 */
	@Override
	public Order activateOrder(Order order) throws OrderException {
		if (order.getOrderInfo().isInactive()) {
			throw new UnsupportedOperationException();
		}
		else { 
			throw new OrderException("Cannot activate order");
		}
	}
	
	/**
	 * Only DemoOrder instances are handled; any other order returns silently. A rule broken in
	 * validateOrderAmendment is not thrown to the caller, but shown on the order. A validator
	 * rejection is thrown as OrderException. An order whose info refuses amendment is left
	 * untouched, with no updateState call.
	 */
	@Override
	protected void amendJOrder(Order order, OrderAmendment amendment, OrderInfo oi) throws OrderException {
		
		if (order instanceof DemoOrder) {
			
			try {
				validateOrderAmendment(order, amendment);
			} catch (OrderException e) {
				// Show working order state when amending fails
				DemoOrder serverOrder = (DemoOrder) order;
				OrderInfo origInfo = serverOrder.getOrderInfo();
				DemoOrderInfo info = new DemoOrderInfo(order.getOrderInfo(), amendment);
				info.setOrderState(10);
				serverOrder.setOrderInformation(info);
				
				// Show amend failure message
				DemoOrderInfo revertedInfo = new DemoOrderInfo(origInfo);
				// The state comes from the info saved before the amended info was published, so
				// the order goes back to its earlier state with the failure message as reason.
				revertedInfo.setOrderState(origInfo.getOrderState());
				revertedInfo.setReason(e.getMessage());
				serverOrder.setOrderInformation(revertedInfo);				
				
				return;
			}
		
			if (orderValidator != null) {
				String result = orderValidator.validateAmendRequest(order, order.getOrderInfo(), amendment);
				if (result != null && result.length() > 0) {
					throw new OrderException(result);
				}
			}
		    
			if (order.getOrderInfo().canAmend()) {
		    	DemoOrder serverOrder = (DemoOrder) order;
	    		DemoOrderInfo info = new DemoOrderInfo(order.getOrderInfo(), amendment);
	    		info.setOrderState(10);
	    		serverOrder.setOrderInformation(info);
	    		
	    		// Amend the order on the matching engine if supported
				if (MatchingBehaviour.isSupportedOrderType(order.getOrderType().getOrderTypeId())) {
					try {
						matchingEngine.amendOrder(serverOrder);
					} catch (OrderException oe) {
						// An engine refusal is not thrown: a copy of the order's current info
						// keeps its state and records the engine's message as reason.
						DemoOrderInfo revertedInfo = new DemoOrderInfo(order.getOrderInfo());
						revertedInfo.setOrderState(order.getOrderInfo().getOrderState());
						revertedInfo.setReason(oe.getMessage());
						serverOrder.setOrderInformation(revertedInfo);
					}
				}
	    		
				// Runs for every amend that reached this branch, including engine failures and
				// order types the engine does not support.
				serverOrder.updateState();
		    } 
			
		}
	}
	
	/**
	 * Validates a change to an order
	 * @param order The order
	 * @param amendment The amendment
	 * @throws OrderException
	 */
	private void validateOrderAmendment(Order order, OrderAmendment amendment) throws OrderException {
		
		OrderInfo info = order.getOrderInfo();
		
		// Can't change order type
		if (amendment.getOrderType() != null && order.getOrderType() != amendment.getOrderType()) {
			// A null order type on the amendment means unchanged; any other value must be the same
			// object as the order's current type.
			throw new OrderException("Amending Order Type not supported");
		}
		
		// Can't change lots to less than filled lots
		if (amendment.getLots() == -1) {
			// A lots value of -1 means unchanged and is replaced on the amendment itself, so the
			// caller's amendment object is altered and the check below still applies.
			amendment.setLots(info.getLots());
		}
		
		// Example: an order of 10 lots with 4 filled; amending to 4 fails, to 5 passes, and -1
		// becomes 10 and passes.
		if (amendment.getLots() <= info.getFilledLots()) {
			// can't cancel filled lots
			throw new OrderException("Lots must be greater than filled lots");
		} else if (amendment.getLots() <= 0) {
			throw new OrderException("Lots must be greater than 0");
		}
		
	}
	
	@Override
	protected void cancelJOrder(JOrder order, OrderAmendment orderAmendment, 
			String userName) throws OrderException {
		// Orders that are not DemoOrders, or whose info refuses cancel, return silently without an
		// exception.
		if (order instanceof DemoOrder && 
				order.getOrderInfo().canCancel()) {
			DemoOrder serverOrder = (DemoOrder) order;
    		DemoOrderInfo info = new DemoOrderInfo(order.getOrderInfo());
    		info.setOrderState(9);
    		serverOrder.setOrderInformation(info);
    		
			if (MatchingBehaviour.isSupportedOrderType(order.getOrderType().getOrderTypeId())) {
				try {
					matchingEngine.cancelOrder(serverOrder);
				} catch (OrderException oe) {
					// As with amend, the engine's refusal becomes a reason on a copy of the
					// current info rather than an exception to the caller.
					DemoOrderInfo revertedInfo = new DemoOrderInfo(order.getOrderInfo());
					revertedInfo.setOrderState(order.getOrderInfo().getOrderState());
					revertedInfo.setReason(oe.getMessage());
					serverOrder.setOrderInformation(revertedInfo);
				}
			}
			
    		serverOrder.updateState();
		}
	}
	
	/**
	 * Does nothing, so working orders are left in place on exit.
	 */
	@Override
	public void cancelWorkingOnExit() throws OrderException {
	}
	
	@Override
	public void checkOrder(Order order, boolean checked) throws OrderException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Order deactivateOrder(Order order, InactiveType type) throws OrderException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void flatten(TraderPosition traderPosition, TraderAccount traderAccount) throws OrderException {
	}
	
	@Override
	public Order placeOrder(OrderSpecification orderSpecification) throws OrderException {
		return placeTheActualOrder(orderSpecification);
	}
	
	/**
	 * No placement checks are made before placing a demo order.
	 */
	@Override
	protected void checkPlacement(OrderSpecification orderSpecification) throws OrderException {
	}
	
	@Override
	protected Order placeActualOrder(OrderSpecification spec) throws OrderException {
		// An id already set on the specification is kept; otherwise the next id from the order
		// queue is fixed on it before validation, so the validator and the DemoOrder see the same
		// id.
		if (spec.getEnforcedOrderId() == null) {
			spec.setEnforcedOrderId(getOrderQueue().getOrderId());
		}

		if (orderValidator != null) {
			String result = orderValidator.validateNewOrderRequest(spec);
			if (result != null && result.length() > 0) {
				throw new OrderException(result);
			}
		}

		String userName = spec.getUser();
		// Null, empty or whitespace-only user names are replaced by the session user's id.
		if (userName == null || userName.trim().length() == 0) {
			spec.setUser(session.getUser().getUserId());
		}

		final DemoOrder order = new DemoOrder(session, spec, false);

		// Child orders of a client-side handled parent are added to the matching engine later on the event thread
		Order parentOrder = getParentOrder(order);
		// Only the top-level parent's order type decides. In the deferred case this method returns
		// the order before it reaches the engine or has its state updated.
		if (parentOrder != null && isHandledClientSide(parentOrder.getOrderType()) != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					addOrderToMatchingEngine(order);
				}
			});
		} else {
			addOrderToMatchingEngine(order);
		}
		
		return order;
	}
	
	// Gets the top-level parent order
	private Order getParentOrder(Order order) {
		// Returns null for an order with no parent; otherwise follows parent links to the root, so
		// C under B under A gives A.
		Order parent = order.getParentOrder();
		while ((parent != null) && (parent.getParentOrder() != null)) {
			parent = parent.getParentOrder();
		}
		return parent;
	}
	
	// Adds a new order to the matching engine if supported
	private void addOrderToMatchingEngine(DemoOrder order) {
		if (MatchingBehaviour.isSupportedOrderType(order.getOrderType().getOrderTypeId())) {
			matchingEngine.addOrder(order);
		} else {
			// An unsupported type is killed with a message naming the type instead of raising an
			// exception, so placement still returns the order.
			order.kill("Order type " + order.getOrderType().getOrderType() + " is not supported on PTA Demo");
		}
		// Runs on both paths, after the engine add or after the kill.
		order.updateState();
	}
	
	@Override
	public void reverse(TraderPosition traderPosition, TraderAccount traderAccount) throws OrderException {
	}
	
	@Override
	public void assignToList(Order order) {
		// weed out order mirroring orders
		if (order.getOrderInfo() != null && order.getOrderInfo().getTraderAccount() != null) {
			// Orders lacking info or a trader account never reach the inherited list handling.
			super.assignToList(order);
		}
	}
	
	@Override
	public void removeFill(Fill fill) {
	}
	
	@Override
	public boolean canActivateOrder(Order o) {
	    // Returns false for every order, in line with activateOrder and deactivateOrder, which
	    // never succeed.
	    return false;
	}
	
	@Override
	public boolean canDeactivateOrder(Order o) {
	    return false;
	}

	/**
	 * Updates the order manager with the current prices of a tradable
	 * @param tradable The tradable
	 */
	@Override
	public void updatePrices(Tradable tradable) {
		// Both price methods pass their arguments unchanged to the matching engine.
		matchingEngine.updatePrices(tradable);
	}
	
	/**
	 * Updates the order manager with a price change
	 * @param t The tradable
	 * @param p The new price
	 * @param volChange The change in volume
	 * @param side The side
	 */
	@Override
	public void updateMarketPrice(Tradable t, Price p, int volChange, BuySell side) {
		matchingEngine.updateMarketPrice(t, p, volChange, side);
	}
	
}

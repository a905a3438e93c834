/*
 * Forwards orders and fills added to the local session to the demo message channel as Stas
 * messages. The constructor registers this object on both the session's order list and its "Stas"
 * fills monitor. intervalAdded tells the two apart by element type. An order is sent only the
 * first time its PATS id is seen and is skipped when isPrismOrder is true. A fill is sent unless
 * its user is ORDER_GENERATOR. Changed or removed list entries are not forwarded.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.Session;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.sessionServer.OrderRouter;

import java.util.HashSet;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Updates the demo session server when orders have been
 * added or updated on the local session.
 */
public class DemoOrderRouter extends OrderRouter implements ListDataListener {

	/**
	 * Holds the PATS ids of orders already sent, so an order added again with the same id produces
	 * no second message.
	 */
	private Set<String> orderIds = new HashSet<String>();
	private DemoMessageChannel messageChannel;
	/**
	 * Returned and then incremented by getNextSequenceNumber, so the first call yields 1000000 and
	 * the next 1000001.
	 */
	private int sequenceNumber = 1000000;

	public DemoOrderRouter(Session session, DemoMessageChannel messageChannel) {
		this.session = session;
		this.messageChannel = messageChannel;
		session.getOrderManager().getOrders().addListDataListener(this);
		session.getFillsMonitor("Stas").addListDataListener(this);
	}

	@Override
	protected long getNextSequenceNumber() {
		return sequenceNumber++;
	}

	@Override
	public void intervalAdded(ListDataEvent e) {
		ListModel model = (ListModel) e.getSource();
		// Index0 and index1 are both inclusive, so a single added item arrives with equal indices.
		for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
			Object o = model.getElementAt(i);

			if (o instanceof Order) {
				Order order = (Order)o;
				if (isPrismOrder(order)) {
					continue;
				}
				
				String orderId = order.getOrderInfo().getPATSId();
				if (!isListening(orderId)) {
					addListening(orderId);
					createOrderUpdateMessage((Order) o);
				}
			}else if (o instanceof Fill) {
				Fill fill = (Fill) o;
				if(!"ORDER_GENERATOR".equals(fill.getUserName())){ // To filter out demo generated fills 
					createFillMessage((Fill) o);
				}
			}
		}
	}

	/**
	 * Updates to orders already in the list are not turned into messages here.
	 */
	@Override
	public void contentsChanged(ListDataEvent e) {
	}

	@Override
	public void intervalRemoved(ListDataEvent e) {
		// Ignored
	}

	private boolean isListening(String orderId) {
		return orderIds.contains(orderId);
	}

	private void addListening(String orderId) {
		orderIds.add(orderId);
	}

	private void removeListening(String orderId) {
		orderIds.remove(orderId);
	}

	private void createOrderUpdateMessage(Order order) {
		StasOrderInfo orderInfo = createOrderUpdateObject(order, order.getOrderInfo(), true);
		messageChannel.addStasMessage(orderInfo.getStasMessage());
	}
	
	private void createFillMessage(Fill f){
		StasFill fill = createFillObject(f);
		messageChannel.addStasMessage(fill.getStasMessage());
	}
}

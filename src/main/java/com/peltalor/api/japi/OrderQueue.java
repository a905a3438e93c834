/*
 * Hands out server pre-allocated order IDs and holds back orders created while none are available.
 * queueRequest either takes an ID at once or gives the order a placeholder "Temp<n>" ID and queues
 * it. requestOrderIds asks the session for more, and newObject receives them, appends them to the
 * pool and drains the queue in FIFO order. Sending happens on a shared thread pool, where a
 * placeholder ID is swapped for the real one and "orderIdPropertyChange" listeners are told the
 * old and new IDs. The synchronized methods share this object's lock over the ID list and the
 * queue.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.PreAllocatedOrderIdsReq;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPreAllocatedOrderIDs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class OrderQueue implements StasObjectListener<StasPreAllocatedOrderIDs> {

	private static final Logger LOGGER = Logger.getLogger(OrderQueue.class);

	/**
	 * Low-water mark: taking an ID or draining the queue sends a request for more once fewer than
	 * 20 remain.
	 */
	private static final int MIN_ID_COUNT = 20;
	private LinkedList<String> orderIds;
	private LinkedList<JOrder> queue;
	private JSession session;
	private int tempIdCounter;

	/**
	 * Set when a request is sent and cleared when a reply for this session arrives, so only one
	 * request is outstanding unless a caller forces another.
	 */
	private boolean orderIdsRequested = false;
	/**
	 * Static and shared by every queue. reset() puts a fresh pool in its place and shuts the old
	 * one down, so tasks already submitted still finish.
	 */
	private static volatile ExecutorService threadPoolService = Executors.newFixedThreadPool(10);

	/**
	 * Property name to its listeners; each list is created on the first add for that name.
	 */
	private Map<String, List<PropertyChangeListener>> mapPropertyChangeListeners =
			Collections.synchronizedMap(new HashMap<String, List<PropertyChangeListener>>());
	
	public OrderQueue(JSession session) {
		this.session = session;
		this.orderIds = new LinkedList<String>();
		this.queue = new LinkedList<JOrder>();
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		List<PropertyChangeListener> listListeners = mapPropertyChangeListeners.get(propertyName);
		if (listListeners == null) {
			listListeners = Collections.synchronizedList(new ArrayList<PropertyChangeListener>());
			mapPropertyChangeListeners.put(propertyName, listListeners);
		}
		listListeners.add(listener);
	}
	
	public void firePropertChangeListeners(String propertyName, String oldPatsId, String newOrderId) {
		List<PropertyChangeListener> listListeners = mapPropertyChangeListeners.get(propertyName);
		if (listListeners != null) {
			for (PropertyChangeListener listener : listListeners) {
				// A separate event is built per listener, each carrying the old placeholder ID and
				// the new order ID.
				PropertyChangeEvent pe = new PropertyChangeEvent(this, propertyName, oldPatsId, newOrderId);
				listener.propertyChange(pe);
			}
		}
	}

	public synchronized JOrder queueRequest(OrderSpecification spec) {
		// With an ID available the order is sent straight away; getOrderId may also top up the
		// pool.
		if (orderIds.size() != 0) {
			String orderID = getOrderId();
			JOrder order = new JOrder(session, spec, orderID);
			performQueuedRequest(order, orderID);
			return order;
		} else {
			// No ID yet: the order is returned with a placeholder ID so the caller has a handle,
			// and it is sent later when newObject drains the queue.
			String orderID = getTempOrderID();
			JOrder order = new JOrder(session, spec, orderID);
			queue.add(order);
			if (!orderIdsRequested) {
				requestOrderIds(false);
			}
			return order;
		}

	}

	private String getTempOrderID() {
		// The counter increments before use, so the first placeholder after construction or reset
		// is "Temp1" and the third is "Temp3".
		return "Temp" + (++tempIdCounter);
	}

	private void performQueuedRequests() {
		// Pairs the oldest queued order with the oldest ID until either list runs out; it runs
		// under the lock taken in newObject.
		while (queue.size() > 0 && orderIds.size() > 0) {
			String nextId = orderIds.removeFirst();
			JOrder nextOrder = queue.removeFirst();

			performQueuedRequest(nextOrder, nextId);
		}

		if (orderIds.size() < MIN_ID_COUNT) {
			requestOrderIds(false);
		}
	}

	private void performQueuedRequest(final JOrder order, final String orderId) {
		Runnable runnable = new Runnable() {
			public void run() {
				QueuedOrderInfo qoi = (QueuedOrderInfo) order.getOrderInfo();
				String patsId = qoi.getPATSId();
				try {
					JOrderManager orderManager = session.getOrderManager();
					// Only orders created with a placeholder ID get their info swapped and
					// listeners fired; the check depends on the "Temp" prefix produced by
					// getTempOrderID.
					if (patsId != null && patsId.contains("Temp")) {
						order.update(new QueuedOrderInfo(qoi.getOrderSpecification(), orderId), order.getTradable());
						firePropertChangeListeners("orderIdPropertyChange", patsId, orderId);
					}

					// The order is registered under its real ID before it is sent, so the manager
					// can find it by that ID.
					orderManager.putOrder(orderId, order);
					ApiNewOrder newOrder = orderManager.createNewOrderObject(qoi.getOrderSpecification(), orderId);
					orderManager.sendQueuedOrder(order, newOrder);
				} catch (OrderException e) {
					LOGGER.error("Failed to send queued order. Order rejected " + orderId, e);
					// On failure the order keeps its real ID but its info is replaced by a
					// rejected copy carrying the exception message.
					QueuedOrderInfo rejcted = new QueuedOrderInfo(qoi, order, false, orderId);
					rejcted.reject(e.getLocalizedMessage());
					order.setOrderInfo(rejcted);
				}
			}
		};
		threadPoolService.execute(runnable);
	}

	public synchronized String getOrderId() {
		// Returns null rather than waiting when the pool is empty; the ID is removed, unlike
		// queryNextAvailableOrderId, which only peeks.
		if (orderIds.isEmpty()) {
			return null;
		} else {
			if (orderIds.size() < MIN_ID_COUNT) {
				requestOrderIds(false);
			}
			return orderIds.removeFirst();
		}
	}

	public synchronized String queryNextAvailableOrderId() {
		if (orderIds.isEmpty()) {
			return null;
		} else {
			return orderIds.getFirst();
		}
	}

	public void requestOrderIds(boolean forceRequest) {
		if (!orderIdsRequested || forceRequest) {
			orderIdsRequested = true;
			session.sendMessage(new PreAllocatedOrderIdsReq());
		}
	}

	public void newObject(StasPreAllocatedOrderIDs object, StasConnection connection) {
		// Replies for other connections are ignored, leaving the request flag set.
		if (connection != session.getConnection()) {
			return; // only interested with our session's order ids!
		}

		// Cleared before processing so performQueuedRequests can send a fresh request if the pool
		// is still below the mark.
		orderIdsRequested = false;
		List<String> newOrderIds = object.getOrderIDs();
		if (newOrderIds == null) {
			LOGGER.error("StasPreAllocatedOrderIDs message did not contain any ID's");
		} else {
			synchronized (this) {
				Iterator<String> i = newOrderIds.iterator();
				while (i.hasNext()) {
					String next = i.next();
					orderIds.addLast(next);
				}
				// Matching runs under the same lock as queueRequest, so no order can be queued
				// between appending the IDs and draining the queue.
				performQueuedRequests();
			}
		}
	}

	public void reset() {
		// Clearing the queue drops any orders still waiting for an ID without sending them.
		orderIds.clear();
		queue.clear();
		orderIdsRequested = false;
		tempIdCounter = 0;
		ExecutorService oldPool = threadPoolService;
		threadPoolService = Executors.newFixedThreadPool(10);
		oldPool.shutdown();
	}

	public ExecutorService getThreadPoolService() {
		return threadPoolService;
	}
}

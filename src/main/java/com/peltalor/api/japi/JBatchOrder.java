/*
 * Groups several sub-orders under one compound order, identified by a batch id and a batch type. A
 * batch is built either from a local specification with a ready list of sub-orders, or by
 * updateOrder as host updates arrive one sub-order at a time. The order manager stores batches by
 * id, so later updates join the same batch. The batch listens to its sub-orders and re-fires their
 * events as its own. For PRISM and BEP types it also recomputes its own order info and asks the
 * manager to re-file it when state changes. It registers with reference data as an expiry-status
 * owner and removes itself once expired.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.AbstractOrder;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.core.common.SomeoneElsesSyntheticTradable;
import com.peltalor.core.common.policies.SupportedExchanges;
import com.peltalor.util.GUID;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

public class JBatchOrder extends AbstractOrder implements PropertyChangeListener, ExpiryDelegate, GUIDDelegate {

  /**
   * Codes 42 to 45 are passed unchanged to Exchange.getOrderType. BEP and PRISM instead build
   * their own order type and wrap the tradable in a synthetic one.
   */
  public static final int BATCH_TYPE_CROSS = 42;
  public static final int BATCH_TYPE_BASIS = 43;
  public static final int BATCH_TYPE_BLOCK = 44;
  public static final int BATCH_TYPE_AA = 45;
  public static final int BATCH_TYPE_EFS = 46;
  public static final int BATCH_TYPE_ASSET_ALLOCATION = 49;
  public static final int BATCH_TYPE_REMOTE_INACTIVE = 50;
  public static final int BATCH_TYPE_BEP = 10000;
  public static final int BATCH_TYPE_PRISM = 10001;
  OrderSpecification spec;
  JSession jSession;
  OrderType orderType;
  Tradable tradable;
  private GUID guid;
  private AbstractList<Order> subOrders;
  BuySell buySell;
  Date timeEntered;
  private int batchType;
  private String batchId;
  private OrderInfo orderInfo;
  private ExpiryStatus expiryStatus;
  public Zombie zombie;
  /**
   * Counts updates applied through updateOrder. Each new value is stamped onto the incoming order
   * info as its API index, so the first update gets 1.
   */
  private int latestUpdateIndex;

  /**
   * The given list is stored as is, so the caller's list becomes the batch's sub-order list.
   */
  JBatchOrder(JSession session, OrderSpecification spec, AbstractList<Order> subOrders,
      int bt, String batchId) {
    super(session);
    this.jSession = session;
    this.spec = spec;
    this.orderType = spec.getOrderType();
    this.tradable = spec.getTradable();
    this.batchType = bt;
    this.batchId = batchId;
    // The GUID is only taken from a JTradable; for any other tradable it stays null.
    if (this.tradable instanceof JTradable) {
      this.guid = ((JTradable) this.tradable).getGUID();
    }
    this.subOrders = subOrders;
    this.buySell = spec.getBuySell();
    this.timeEntered = new Date();
    for (Order order : subOrders) {
      if (order instanceof JOrder) {
        ((JOrder) order).setParent(this);
      }
    }
    // The first sub-order is watched on every property so that all its events are forwarded. The
    // others are watched on state only, which is enough to recompute status. An empty list
    // registers nothing.
    if (subOrders.size() > 0) {
      Order firstOrder = subOrders.get(0);
      firstOrder.addPropertyChangeListener(this);
      int size = subOrders.size();
      for (int i = 1; i < size; i++) {
        subOrders.get(i).addPropertyChangeListener("state", this);
      }
    }
    // Runs after parents and listeners are in place, so the derived status reflects the full
    // sub-order list.
    setOrderStatus();
    session.getRefDataManager().addExpiryStatusOwner(batchId, this);
  }

  /**
   * Builds a batch from the first host update seen for a batch id. The batch holds that one
   * sub-order, and the entry time comes from the order info rather than the clock.
   */
  public JBatchOrder(JSession session, JOrderInfo jOrderInfo,
      JOrder subOrder, Tradable tradable, int bt, String batchId,
      BuySell bs) {
    super(session);
    this.jSession = session;
    this.batchType = bt;
    this.batchId = batchId;
    this.orderType = getOrderTypeFromBatchType(bt, tradable, session, jOrderInfo.getUser());
    // PRISM and BEP batches show a synthetic tradable that wraps the real one. It is named by the
    // order type's short display name and tagged with the matching SupportedExchanges feature.
    if (bt == BATCH_TYPE_PRISM || bt == BATCH_TYPE_BEP) {
      int feature = bt == BATCH_TYPE_PRISM ? SupportedExchanges.PRISM : SupportedExchanges.BESTX;
      this.tradable = SomeoneElsesSyntheticTradable.get(
          this.orderType.getShortDisplayName(),
          tradable,
          feature,
          session);
    }
    else {
      this.tradable = tradable;
    }
    if (this.tradable instanceof JTradable) {
      this.guid = ((JTradable) this.tradable).getGUID();
    }
    this.subOrders = new ArrayList<Order>();
    this.subOrders.add(subOrder);
    subOrder.setParent(this);
    this.buySell = bs;
    this.timeEntered = jOrderInfo.getTime();
    subOrder.setParent(this);
    // As the only sub-order so far, it is watched on every property. Sub-orders added later
    // through addSubOrder are watched on state only.
    subOrder.addPropertyChangeListener(this);
    setOrderStatus();
    session.getRefDataManager().addExpiryStatusOwner(batchId, this);
  }

  /**
   * The four exchange batch types ask the tradable's exchange for the order type with the same
   * code. BEP and PRISM create a type labelled with the user's name. Any other value, EFS for
   * example, falls to exchange order type 2.
   */
  private static OrderType getOrderTypeFromBatchType(int bt, Tradable t, Session session, String user) {
    Exchange e = t.getExchange();
    switch (bt) {
    case JBatchOrder.BATCH_TYPE_BASIS:
      return e.getOrderType(43);
    case JBatchOrder.BATCH_TYPE_CROSS:
      return e.getOrderType(42);
    case JBatchOrder.BATCH_TYPE_BLOCK:
      return e.getOrderType(44);
    case JBatchOrder.BATCH_TYPE_AA:
      return e.getOrderType(45);
    case JBatchOrder.BATCH_TYPE_BEP:
      return new JOrderType(user + "'s BestX");
    case JBatchOrder.BATCH_TYPE_PRISM:
      return new JOrderType(user + "'s Prism", "prism", 207);
    default:
      return e.getOrderType(2);
    }
  }

  @Override
  public OrderType getOrderType() {
    return this.orderType;
  }

  @Override
  public Tradable getTradable() {
    return this.tradable;
  }

  @Override
  public Order getParentOrder() {
    return null;
  }

  /**
   * Ordinary batches return the first sub-order's info directly. Only PRISM and BEP keep an
   * aggregate info, which is built here if no state change has produced it yet.
   */
  @Override
  public OrderInfo getOrderInfo() {
    if (batchType != BATCH_TYPE_PRISM && batchType != BATCH_TYPE_BEP) {
      return subOrders.get(0).getOrderInfo();
    }

    if (orderInfo == null) {
      setOrderStatus();
    }
    return orderInfo;
  }

  @Override
  public BuySell getBuySell() {
    return this.buySell;
  }

  /**
   * The list is rebuilt on every call, with one entry per sub-order in list order, each taken from
   * that sub-order's current info.
   */
  @Override
  public ListModel getOrderHistory() {
    final DefaultListModel history = new DefaultListModel();
    int s = subOrders.size();
    for (int i = 0; i < s; i++) {
      Order order = subOrders.get(i);
      history.addElement(order.getOrderInfo());
    }
    return history;
  }

  @Override
  public ListModel getFills() {
    return new DefaultListModel();
  }

  public boolean isChecked() {
    return false;
  }

  public boolean isManaged() {
    return false;
  }

  public boolean isHidden() {
    return false;
  }

  @Override
  public boolean shouldBeAddedToPosition() {
    return false;
  }

  public Date getTimeEntered() {
    return this.timeEntered;
  }

  public ListModel getLogicalFills() {
    return new DefaultListModel();
  }

  public boolean isCompound() {
    return true;
  }

  public boolean isDrillable() {
    return false;
  }

  @Override
  public int getSubObjectCount() {
    return this.subOrders.size();
  }

  @Override
  public AbstractList<Order> getSubObjects() {
    return this.subOrders;
  }

  /**
   * Status is recomputed before the event is re-fired, so listeners on the batch already see the
   * updated info. Every event, whatever its name, is re-fired with the batch as its source.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String name = evt.getPropertyName();
    if (name.equals("state")) {
      setOrderStatus();
    }
    PropertyChangeEvent forward = new PropertyChangeEvent(this, name, evt
        .getOldValue(), evt.getNewValue());
    firePropertyChange(forward);
    if(name.equals("state")) {
      final JOrderManager om = this.jSession.getOrderManager();
      om.assignToList(this);
    }
    // An ExpiryStatus event also sets the batch's own expiry status, but only when the new value
    // has that type.
    if (name.equals("ExpiryStatus")) {
      Object oj = evt.getNewValue();
      if (oj instanceof ExpiryStatus) {
        setExpiryStatus((ExpiryStatus) oj);
      }
    }
  }

  /**
   * The sub-order is updated or created first. If it already has a parent, it is already in a
   * batch and is returned alone, without touching the index. Otherwise it joins the batch stored
   * under batchId. If there is none, a new batch is created, stored under that id and filed by the
   * manager.
   */
  public static Order updateOrder(JSession session, JOrderInfo jOrderInfo,
      Tradable tradable, BuySell buySell, int bt, String batchId, String xRef, char apim) {
    JBatchOrder batch = session.getOrderManager().getBatchOrder(
        batchId);
    final JOrder subOrder = JOrder.updateOrder(session, jOrderInfo, tradable, buySell, xRef, apim);
    if (subOrder.getParentOrder() != null) {
      return subOrder;
    }
    if (batch == null) {
      batch = new JBatchOrder(session, jOrderInfo, subOrder, tradable, bt, batchId,
          buySell);
      session.getOrderManager().putBatchOrder(batchId, batch);
    final JOrderManager om = session.getOrderManager();
    om.assignToList(batch);
    }
    else {
      batch.addSubOrder(subOrder);
    }
    // For example, the update that creates a batch sets index 1, and the next sub-order that joins
    // it gets 2.
    ++batch.latestUpdateIndex;
    jOrderInfo.setApiIndex(batch.latestUpdateIndex);
    return batch;
  }

  /**
   * The subObjects event carries null values and only tells listeners that the child list has
   * grown.
   */
  private void addSubOrder(JOrder subOrder) {
    this.subOrders.add(subOrder);
    subOrder.addPropertyChangeListener("state", this);
    subOrder.setParent(this);
    setOrderStatus();
    firePropertyChange("subObjects", null, null);
  }

  /**
   * Cancels each sub-order whose info allows it and skips those with no info. An OrderException
   * from the manager ends the loop early.
   */
  public void cancel(JOrderManager manager) throws OrderException {
    for (Order sub : subOrders) {
      if (sub.getOrderInfo() != null && sub.getOrderInfo().canCancel()) {
        manager.cancel(sub);
      }
    }
  }

  public GUID getGUID() {
    return this.guid;
  }

  /**
   * The aggregate info copies the first sub-order's info, so at least one sub-order is needed. It
   * counts as completed only when every sub-order is completed. The manager re-files the batch the
   * first time and whenever completion flips: a two-leg batch moves once its second leg completes.
   */
  private void setOrderStatus() {
    if (batchType == BATCH_TYPE_PRISM || batchType == BATCH_TYPE_BEP) {
      final OrderInfo oldOrderInfo = this.orderInfo;
      boolean isCompleted = true;
      for (Order subOrder : subOrders) {
        if (!subOrder.getOrderInfo().isCompleted()) {
          isCompleted = false;
          break;
        }
      }
      this.orderInfo = new JBatchOrderInfo(subOrders.get(0).getOrderInfo(),
          isCompleted);
      
      if (oldOrderInfo == null || oldOrderInfo.isCompleted() != this.orderInfo.isCompleted()) {
        final JOrderManager om = (JOrderManager) session.getOrderManager();
        om.assignToList(this);
      }
      
      // On synthetic tradables the amendable fields are set to 0 on the aggregate info.
      if (this.tradable instanceof SomeoneElsesSyntheticTradable) {
        ((JBatchOrderInfo) this.orderInfo)
            .setAmendableFields(0);
      }
    }
  }

  /**
   * Removes the batch from the order manager when a session exists, then drops all listeners so
   * that no further events reach them.
   */
  @Override
  public void removeExpired() {
    if (jSession != null) {
      JOrderManager om = jSession.getOrderManager();
      om.removeOrder(this);
    }
    removeAllPropertyChangeListeners();
  }

  public void setZombie(Zombie z) {
    this.zombie = z;
  }

  public ExpiryStatus getExpiryStatus() {
    return this.expiryStatus;
  }

  /**
   * Only a real change has any effect. Reaching EXPIRED registers the batch with the session
   * before the change event is fired.
   */
  @Override
  public void setExpiryStatus(ExpiryStatus expStatus) {
    if (this.expiryStatus != expStatus) {
      ExpiryStatus oldValue = this.expiryStatus;
      this.expiryStatus = expStatus;
      if (this.expiryStatus == ExpiryStatus.EXPIRED) {
        jSession.registerExpired(this);
      }
      firePropertyChange("ExpiryStatus", oldValue, this.expiryStatus);
    }
  }

  public String getBatchId() {
    return this.batchId;
  }
  
  public int getBatchType() {
    return this.batchType;
  }
}

/*
 * Keeps a parent order's working and filled lots in step with its child orders. Each child added
 * through addChild is watched for orderInfo changes. When a child is added or changes, update
 * recomputes the totals and replaces the order info with a copy that has the new lot counts.
 * Amend, cancel and deactivate requests each get their own QueuedOrderRequest, which is held in a
 * list until removeQueuedRequest takes it out.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.QueuedOrderRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class JBrokerInterventionOrder extends JOrder implements
    PropertyChangeListener {

  private List<QueuedOrderRequest> queuedRequestList = new ArrayList<QueuedOrderRequest>();

  JBrokerInterventionOrder(JSession session, JOrderInfo orderInfo,
      Tradable tradable, BuySell buySell) {
    super(session, orderInfo, tradable, buySell);
  }

  JBrokerInterventionOrder(JSession session, OrderSpecification spec,
      String orderID) {
    super(session, spec, orderID);
  }

  /**
   * Sets the parent, the managed flag and the amendable-fields mask after the superclass
   * constructor has run.
   */
  JBrokerInterventionOrder(JSession session, OrderSpecification spec,
      String orderID, Order parent, boolean isManaged, int amendableFields) {
    super(session, spec, orderID);
    this.parent = parent;
    this.isManaged = isManaged;
    this.amendableFields = amendableFields;
  }

  /**
   * Listening starts after the superclass has stored the child. The lots are then recomputed so
   * the parent reflects the new child at once.
   */
  protected void addChild(JOrder jOrder) {
    super.addChild(jOrder);
    jOrder.addPropertyChangeListener("orderInfo", this);
    update(jOrder);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    Order changedOrder = (Order) evt.getSource();
    update(changedOrder);
  }

  /**
   * An inactive child is skipped when it is not a JOrder, or when it is a JOrder for which
   * isOrderInactivate is true. An inactive JOrder without that flag still counts.
   */
  @Override
  public int getSubObjectCount() {
    int subObjectCount = 0;
    if (getSubObjects() != null) {
      for (Order order : getSubObjects()) {
    /* inactive orders are not counted, unless they are JOrders not marked as inactivated */
        if (order.getOrderInfo().isInactive()
            && (!(order instanceof JOrder) || ((JOrder) order)
                .isOrderInactivate())) {
          continue;
        }
        subObjectCount += 1;
      }
    }
    return subObjectCount;
  }

  @Override
  public void queueAmendment(OrderAmendment amendment) throws OrderException {
    QueuedOrderRequest queuedRequest = new QueuedOrderRequest(this, session);
    queuedRequestList.add(queuedRequest);
    queuedRequest.queueAmendment(amendment);
  }

  @Override
  public void queueCancellation() {
    QueuedOrderRequest queuedRequest = new QueuedOrderRequest(this, session);
    queuedRequestList.add(queuedRequest);
    queuedRequest.queueCancellation();
  }

  @Override
  public void queueDeactivation() {
    QueuedOrderRequest queuedRequest = new QueuedOrderRequest(this, session);
    queuedRequestList.add(queuedRequest);
    queuedRequest.queueDeactivation();
  }

  public void removeQueuedRequest(QueuedOrderRequest queuedRequest) {
    queuedRequestList.remove(queuedRequest);
  }

  /**
   * Does nothing until this order has info. A new info is made only when the totals differ. For
   * example, working 5 and filled 0 with children now giving working 3 and filled 2 yields a copy
   * with 3 and 2, and it takes the changed child's sequence number.
   */
  private void update(Order changedOrder) {
    if ((getOrderInfo()) == null) {
      return;
    }
    int currentWorkingLots = getOrderInfo().getWorkingLots();
    int currentFilledLots = getOrderInfo().getFilledLots();
    int newWorkingLots = calculateWorking();
    int newFilledLots = calculateFilled();
    if (currentWorkingLots != newWorkingLots
        || currentFilledLots != newFilledLots) {
      JOrderInfo oi = new JOrderInfo(getOrderInfo());
      oi.setWorkingLots(newWorkingLots);
      oi.setFilledLot(newFilledLots);
      /* we want to mimic the original sequence number */
      oi.setSequenceNumber(changedOrder.getOrderInfo().getSequence());
      setOrderInfo(oi);
    }
  }

  /**
   * Sums filled lots over all children, inactive ones included. With no child list the result is
   * 0.
   */
  private int calculateFilled() {
    int sumOfFilledLotsChildren = 0;
    if (getSubObjects() == null) {
      return 0;
    }
    for (Order child : getSubObjects()) {
      sumOfFilledLotsChildren += child.getOrderInfo().getFilledLots();
    }
    return sumOfFilledLotsChildren;
  }

  /**
   * Working lots of -1 on an incoming JOrderInfo are replaced with the value computed from the
   * children before the info is stored.
   */
  @Override
  void setOrderInfo(OrderInfo orderInfo) {
    if (orderInfo instanceof JOrderInfo
        && orderInfo.getWorkingLots() == -1) {
      ((JOrderInfo) orderInfo).setWorkingLots(calculateWorking());
    }
    super.setOrderInfo(orderInfo);
  }

}

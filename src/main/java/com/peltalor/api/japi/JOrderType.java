/*
 * Wraps one order type received over the STAS connection and keeps it current as create, update
 * and delete messages arrive. Its price types come from the number of prices the message requires.
 * Per-session updaters look up the order type on its exchange by name. They update an existing
 * instance in place or create a new one, and a delete message marks it EXPIRED rather than
 * removing it. Each instance built from message data also listens to the session's
 * "stasObjectProperty" changes and registers as an expiry status owner. Listeners on the order
 * type itself hear about ExpiryStatus changes.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.OrderPriceType;
import com.peltalor.api.OrderType;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.core.algo.AlgoManager;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasOrderType;
import com.peltalor.util.Disposable;
import com.peltalor.util.GUID;
import com.peltalor.util.PropertyChangeSupportEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public class JOrderType extends OrderType
    implements ExpiryDelegate, GUIDDelegate, Disposable {

  private static Logger logger = Logger.getLogger(JOrderType.class);

  /**
   * Used for any prices-required count other than 1 or 2, including zero.
   */
  private final static OrderPriceType[] MARKET_PRICES = {};
  private final static OrderPriceType[] LIMIT_PRICES =
    {OrderPriceType.LIMIT_PRICE};
  /**
   * Stop price comes before limit price; this order is what callers receive for two-price types.
   */
  private final static OrderPriceType[] STOP_LIMIT_PRICES =
    {OrderPriceType.STOP_PRICE, OrderPriceType.LIMIT_PRICE};
  private final static OrderPriceType[] STOP_PRICES =
    {OrderPriceType.STOP_PRICE};

  private String algoFileName = null;
  private PropertyChangeSupportEx delegate;
  private final GUID guid;
  private ExpiryStatus status = ExpiryStatus.VALID;
  private ExpiryDelegate.Zombie zombie;
  private JSession session;

  /**
   * Held so that dispose can unregister the same listener instance it added to the session.
   */
  StasOrderTypeUpdater stasOrderTypeUpdater;

  /**
   * Time-triggered types need one time and others need zero; update applies the same rule. The
   * owner key is the id in decimal, so id 202 is registered as "202". Because the session listener
   * is added here, each instance built this way holds a session reference until dispose is called.
   */
  JOrderType(StasOrderType data, JExchange exchange) {
    super(data.getName(), exchange.getName(), data.getOrderTypeId(),
          getOrderPriceTypes(data), 1,
          data.getDatesRequired(),
          data.isTimeTriggered() ? 1 : 0,
          false,
          data.isTimeTriggered(),
          data.isSynthetic(),
          data.isPatsOrderType());
    setTicketTypeId(data.getTicketType());
    algoFileName = data.getAlgoFile();
    amendableOrderTypes = data.getAmendToOrderTypes();
    setMutliDayOrder(data.isMultiDayOrder());
    guid = data.getGuid();
    session = exchange.getSession();
    stasOrderTypeUpdater = new StasOrderTypeUpdater(session, this);
    session.addPropertyChangeListener("stasObjectProperty",
                                      stasOrderTypeUpdater);
    String strOrderId = Integer.toString(data.getOrderTypeId());
    session.getRefDataManager().addExpiryStatusOwner(strOrderId, this);
  }

  /* Creates a placeholder limit order type on the "Dummy" exchange */
  JOrderType(String name) {
    super(name, "Dummy");
    priceTypes = LIMIT_PRICES;
    guid = null;
  }

  /**
   * Auto-created type with only a name, exchange and id: it has no session, no GUID and no expiry
   * owner registration.
   */
  JOrderType(String name, String exchange, int id) {
    super(name, exchange);
    setOrderTypeId(id);
    setAutoCreated(true);
    this.guid = null;
  }
  /**
   * Created on first listener registration only. setExpiryStatus and removeExpired check for null,
   * so an order type that no one listens to fires nothing.
   */
  private PropertyChangeSupportEx getPropertyChangeSupport() {
    if (delegate == null) {
      delegate = new PropertyChangeSupportEx(this);
    }
    return delegate;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    getPropertyChangeSupport().addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String name,  PropertyChangeListener l) {
    getPropertyChangeSupport().addPropertyChangeListener(name, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    getPropertyChangeSupport().removePropertyChangeListener(l);
  }

  public void
    removePropertyChangeListener(String name,  PropertyChangeListener l) {
    getPropertyChangeSupport().removePropertyChangeListener(name, l);
  }


  private void setAlgo(String algo, AlgoManager algoManager)
    throws TransformerException, IOException {
    algoDelegate = algoManager.getAlgo(algo, getOrderType());
  }

  /**
   * Loads the algo only for algo types that have none yet. On any failure it logs a warning and
   * algoDelegate stays null, so a later call tries again.
   */
  void link(JSession session) {
    if (isAlgo() && algoDelegate == null) {
      try {
        JRefDataManager refMgr = session.getRefDataManager();
        setAlgo(getAlgoFile(), refMgr.getAlgoManager());
      } catch (Exception e) {
        logger.warn(String.format("Failed to load algo file %s required for %s/%s",
                                  getAlgoFile(), getExchangeName(), getOrderType()));
      }
    }
  }

  public ExpiryStatus getExpiryStatus() {
    return status;
  }

  /**
   * Does nothing if the status is unchanged. PURGED is stored but neither registered nor fired.
   * For VALID to EXPIRED with a session, the type is first registered with the session as expired,
   * then ("ExpiryStatus", VALID, EXPIRED) is fired.
   */
  public void setExpiryStatus(ExpiryStatus gtStatus) {
    ExpiryStatus oldStatus = status;
    this.status = gtStatus;
    if (oldStatus != status) {
      if (status == ExpiryStatus.PURGED) {
        return;
      }
      if (status == ExpiryStatus.EXPIRED && session != null) {
        session.registerExpired(this);
      }
      if (delegate != null) {
        delegate.firePropertyChange("ExpiryStatus", oldStatus, status);
      }
    }
  }

  public GUID getGUID() {
    return guid;
  }

  /**
   * Drops only this type's own listeners; the session listener is dropped by dispose.
   */
  public void removeExpired() {
    if (delegate != null) {
      delegate.removeAllPropertyChangeListeners();
    }
  }

  public void setZombie(ExpiryDelegate.Zombie z) {
    zombie = z;
  }

  public void dispose() {
    session.removePropertyChangeListener("stasObjectProperty",
                                         stasOrderTypeUpdater);
  }

  /**
   * A static nested class, so its link back to the order type is the explicit field.
   */
  private static class StasOrderTypeUpdater
    implements PropertyChangeListener {

    private JSession session;
    JOrderType orderType;

    StasOrderTypeUpdater(JSession session, JOrderType orderType) {
      this.session = session;
      this.orderType = orderType;
    }

    public void propertyChange(PropertyChangeEvent evt) {
      if ("stasObjectProperty".equals(evt.getPropertyName())) {
        Object newObject = evt.getNewValue();
        if (newObject instanceof StasOrderType) {
          StasOrderType stasObj = (StasOrderType)newObject;
          // Applies only snapshots whose exchange name and order type name both match this
          // instance.
          if (orderType.getExchangeName().equals(stasObj.getExchange()) &&
              orderType.getOrderType().equals(stasObj.getName())) {
            orderType.update(stasObj);
          }
        }
      }
    }
  }

  /**
   * Handles both new and updated order type messages for one session.
   */
  private static class OrderTypeUpdater implements StasObjectListener<StasOrderType>, JAPIUpdater {

    JSession session;

    OrderTypeUpdater(JSession session) {
      this.session = session;
    }

    public void newObject(StasOrderType object, StasConnection connection) {
      // Messages from any other connection are ignored; this is an identity comparison.
      if (connection != session.getConnection()) {
        return;
      }
      String ex = object.getExchange();
      JRefDataManager refMgr = session.getRefDataManager();
      JExchange exchange = (JExchange)refMgr.getExchange(ex);
      // DAPI order types are skipped, and so are types whose exchange is not in the reference
      // data. A missing exchange is logged as an error and a DAPI type as info.
      if (exchange == null || object.isDAPIOrderType()) {
        if (exchange == null) {
          logger.error("Ignored order type " + object.getName() + " for " +
                           "missing exchange " + ex);
        } else {
          logger.info("Ignored order type " + object.getName());
        }
      } else {
        OrderType orderType = exchange.getOrderType(object.getName());
        // Updating in place keeps the existing listeners and GUID. If the exchange has no type by
        // that name, or holds one that is not a JOrderType, a new one is created and added.
        if (orderType != null && orderType instanceof JOrderType) {
          ((JOrderType)orderType).update(object);
        } else {
          createOrderType(exchange, object);
        }
      }
    }

    public void start() {
      StasOrderType.MESSAGE_HANDLER.addListener(this);
      StasOrderType.MESSAGE_HANDLER_UPD.addListener(this);
    }

    public void stop() {
      StasOrderType.MESSAGE_HANDLER.removeListener(this);
      StasOrderType.MESSAGE_HANDLER_UPD.removeListener(this);
    }

    public StasConnection getConnection() {
      return session.getConnection();
    }

  }

  /**
   * Delete messages only mark the matching JOrderType EXPIRED; it stays on the exchange, and
   * setExpiryStatus handles session registration and notification.
   */
  private static class OrderTypeDelete implements
    StasObjectListener<StasOrderType>, JAPIUpdater {

    JSession session;

    OrderTypeDelete(JSession session) {
      this.session = session;
    }

    public void newObject(StasOrderType object, StasConnection connection) {
      if (connection != session.getConnection()) {
        return;
      }
      String ex = object.getExchange();
      JRefDataManager refMgr = session.getRefDataManager();
      JExchange exchange = (JExchange) refMgr.getExchange(ex);
      if (exchange != null) {
        OrderType orderType = exchange.getOrderType(object.getName());
        if (orderType != null && orderType instanceof JOrderType) {
          ((JOrderType) orderType).setExpiryStatus(ExpiryStatus.EXPIRED);
        }
      }
    }

    public void start() {
      StasOrderType.MESSAGE_HANDLER_DEL.addListener(this);
    }

    public void stop() {
      StasOrderType.MESSAGE_HANDLER_DEL.removeListener(this);
    }

    public StasConnection getConnection() {
      return session.getConnection();
    }
  }

  /**
   * Refreshes every data-derived field except name, exchange and GUID. algoDelegate is left as it
   * is, and link loads an algo only while it is null.
   */
  private void update(StasOrderType data) {
    setOrderTypeId(data.getOrderTypeId());
    setPriceTypes(getOrderPriceTypes(data));
    setNumDatesReqd(data.getDatesRequired());
    setNumTimesReqd(data.isTimeTriggered() ? 1 : 0);
    setTimeTriggered(data.isTimeTriggered());
    setRealSynthetic(data.isSynthetic());
    setPatsOrderType(data.isPatsOrderType());
    setTicketTypeId(data.getTicketType());
    algoFileName = data.getAlgoFile();
    setAmendableOrderTypes(data.getAmendToOrderTypes());
    setMutliDayOrder(data.isMultiDayOrder());
  }

  /* (non-Javadoc)
   * @see com.peltalor.api.OrderType#isAlgo()
   */
  @Override
  public boolean isAlgo() {
    // Any non-null algo file name makes this an algo type.
    return algoFileName != null;
  }

  public String getAlgoFile() {
    return algoFileName;
  }

  /**
   * Adds one create/update updater and one delete updater to the session.
   */
  static void registerUpdaters(JSession session) {
    session.registerUpdater(new OrderTypeUpdater(session));
    session.registerUpdater(new OrderTypeDelete(session));
  }

  /**
   * Two prices give stop plus limit. One price gives stop if isStop(id) holds, otherwise limit;
   * for example, one price with isStop false yields {LIMIT_PRICE}. Any other count yields no
   * prices. The shared static arrays are returned, not copies.
   */
  private static OrderPriceType[] getOrderPriceTypes(StasOrderType orderType) {
    final OrderPriceType[] priceTypes;
    int numOfPrices = orderType.getPricesRequired();
    if (numOfPrices == 2) {
      priceTypes = STOP_LIMIT_PRICES;
    } else if (numOfPrices == 1) {
      if (isStop(orderType.getOrderTypeId())) {
        priceTypes = STOP_PRICES;
      } else {
        priceTypes = LIMIT_PRICES;
      }
    } else {
      priceTypes = MARKET_PRICES;
    }
    return priceTypes;
  }

  /**
   * Synchronized on the class so that concurrent creations do not interleave. It returns null for
   * a null exchange or a DAPI type. Id 202 is built as BrokerInterventionOrderType, and every
   * other id as a plain JOrderType.
   */
  static synchronized OrderType createOrderType(JExchange exchange, StasOrderType stasOrderType) {
    OrderType orderType = null;
    if (exchange != null) {
      if (!stasOrderType.isDAPIOrderType()) {
        if (stasOrderType.getOrderTypeId() == 202) {
          exchange.addOrderType(orderType = new BrokerInterventionOrderType(stasOrderType, exchange));
        } else {
          exchange.addOrderType(orderType = new JOrderType(stasOrderType, exchange));
        }
      }
    }
    return orderType;
  }
}

/*
 * Turns order specifications and amendments into outgoing order messages and sends them through
 * the JSession, and keeps the client's view of orders in step with what is sent. Placement,
 * amendment, cancellation and activation each pick a path before building a message: a registered
 * synthetic order manager, a parent OrderDelegate, an OCO wrapper, a two-sided batch, a
 * broker-intervention manager, or a plain JOrder. A plain JOrder can also be handled locally, with
 * no message, when it is locally inactive or when its JOrder says the request must be queued. When
 * no order id is free, new orders wait in the OrderQueue. Each top-level order is moved between a
 * working and a completed Swing list model on the event thread, and is added to its tradable's
 * trader position on the caller's thread. Id-keyed maps of orders, batch orders, orphan children
 * and fills are filled in by other classes through the put and add methods, and reset clears them
 * together.
 */
package com.peltalor.api.japi;

import com.peltalor.api.AlgoException;
import com.peltalor.api.AlgoTag;
import com.peltalor.api.AlgoValue;
import com.peltalor.api.Apim;
import com.peltalor.api.AssetAllocationInfo;
import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.BuySell;
import com.peltalor.api.ChildOrderSpecification;
import com.peltalor.api.CrossOrderSpecification;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExtendedOrderAmendment;
import com.peltalor.api.ExtendedOrderSpecification;
import com.peltalor.api.ExtraOrderField;
import com.peltalor.api.Fill;
import com.peltalor.api.FixAlgoUtil;
import com.peltalor.api.IcebergAttributes;
import com.peltalor.api.IcebergOrderSpecification;
import com.peltalor.api.InactiveType;
import com.peltalor.api.LiffeAgainstActualsOrderSpecification;
import com.peltalor.api.LiffeBasisOrderSpecification;
import com.peltalor.api.LiffeBlockOrderSpecification;
import com.peltalor.api.LimitFASOrderSpecification;
import com.peltalor.api.Option;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderDelegate;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderPositionEntry;
import com.peltalor.api.OrderProtector;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderStats;
import com.peltalor.api.OrderType;
import com.peltalor.api.OrderValidator;
import com.peltalor.api.Price;
import com.peltalor.api.PrismOrder;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.SyntheticOrderManager;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.api.common.DefaultOrderStats;
import com.peltalor.api.common.Monitor;
import com.peltalor.api.common.OrderReplacement;
import com.peltalor.api.common.PriceRequestDigest;
import com.peltalor.api.common.PriceSignature;
import com.peltalor.api.common.apiDingo.APIPlaceOrderPlayItem;
import com.peltalor.api.common.apiDingo.DingoAmendPlayItem;
import com.peltalor.api.common.apiDingo.DingoCancelPlayItem;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.APIActivateOrder;
import com.peltalor.stas.APIDeactivateOrder;
import com.peltalor.stas.AbstractStasObject;
import com.peltalor.stas.AbstractStasOrderObject;
import com.peltalor.stas.ApiAmendOrder;
import com.peltalor.stas.ApiCancelOrder;
import com.peltalor.stas.ApiNewExtendedOrder;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.ApiNewWholeSaleOrder;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasPreAllocatedOrderIDs;
import com.peltalor.stas.StasPriceAndVolume;
import com.peltalor.util.CompoundListModel;
import com.peltalor.util.PropertyChangeSupportEx;
import com.peltalor.util.Utils;
import com.peltalor.util.types.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Order ids, session access and the outgoing messages all come from the JSession given to the
 * constructor. Most public methods throw OrderException carrying a localised text from api_bundle.
 */
public class JOrderManager extends PropertyChangeSupportEx implements OrderManager {
  /**
   * Empty digest whose signature setPriceStringsToMessage passes with every getPriceSigned call
   * when it reads market prices for a message.
   */
  private static final PriceRequestDigest DIGEST = new PriceRequestDigest() {
  };

  private static final Logger logger = Logger.getLogger(JOrderManager.class);

  /**
   * Top-level orders that are not completed. assignToList adds them here on the Swing event
   * thread. Readers and writers synchronize on the model itself.
   */
  private final DefaultListModel workingOrders = new DefaultListModel();

  /**
   * Top-level orders that assignToList found completed. It uses the same event-thread and lock
   * rules as workingOrders.
   */
  private final DefaultListModel completedOrders = new DefaultListModel();

  /**
   * Joined view of both models, with working orders listed before completed ones, as given to
   * getOrders callers.
   */
  protected ListModel orders = new CompoundListModel(new ListModel[]{workingOrders, completedOrders});

  /**
   * Order id to JOrder map. Other classes fill it through putOrder. getOrder and
   * processOrphanOrders read it, and removeOrder and reset clear it.
   */
  private Map<String, JOrder> orderMap = new HashMap<String, JOrder>();

  private Map<String, JBatchOrder> batchOrderMap = new HashMap<String, JBatchOrder>();

  /**
   * Child order to parent id, for children whose parent was not yet known when they arrived.
   * processOrphanOrders links them and then empties the map.
   */
  private Map<JOrder, String> orphanOrders = new HashMap<JOrder, String>();

  /**
   * Fill id to fill. addFill and putFill fill it, getFill reads it and reset clears it.
   */
  private Map<String, JFill> fills = new HashMap<String, JFill>();

  /**
   * Tagged list models that receive a JOrderProgressNotification for each notifyOrderProgress
   * call.
   */
  private Monitor orderMonitor = new Monitor();

  /**
   * Source of order ids. It is also the holding place for specifications placed while no id is
   * available.
   */
  private final OrderQueue orderQueue;

  /**
   * Place, amend, cancel and fill counters, each keyed by an (exchange, trader account) Pair.
   */
  private DefaultOrderStats orderStats = new DefaultOrderStats();

  protected JSession session;

  /**
   * Formats protection distances with up to nine fraction digits and no forced integer digit, so a
   * tick size of 0.25 becomes ".25" and 3.0 becomes "3".
   */
  private DecimalFormat decimalFormatter = new DecimalFormat("##.#########");

  /**
   * Maps an order type to the client-side manager that places, amends, cancels and stops orders of
   * that type. Access goes through the two synchronized methods.
   */
  private Map<OrderType, SyntheticOrderManager> syntheticOrderManagers = new HashMap<OrderType, SyntheticOrderManager>();

  /**
   * Optional check for new orders and amendments. When it is null, no validation is done and
   * validator fill callbacks are skipped.
   */
  protected OrderValidator orderValidator;

  /**
   * Counter for OCO wrapper ids. Each getOCOOrderId call uses the current value and then
   * increments it, starting at 1.
   */
  private int ocoOrderId = 1;

  /**
   * Static bundle that supplies every exception and log message text. All instances share it.
   */
  private static ResourceBundle api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");

  /**
   * Replaces the shared bundle with a fresh lookup, so later messages follow the JVM's current
   * default locale.
   */
  public static void reloadBundle() {
    api_bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
  }

  public ListModel getOrders() {
    return orders;
  }

  public ListModel getWorkingOrders() {
    return workingOrders;
  }

  public ListModel getCompletedOrders() {
    return completedOrders;
  }

  /**
   * The queue is registered with the pre-allocated order id message handler, so ids announced in
   * those messages reach the queue that getOrderID draws from.
   */
  public JOrderManager(JSession session) {
    this.session = session;
    orderQueue = new OrderQueue(session);
    StasPreAllocatedOrderIDs.MESSAGE_HANDLER.addListener(orderQueue);
  }

  public OrderQueue getOrderQueue() {
    return orderQueue;
  }

  public JSession getSession() {
    return session;
  }

  /**
   * Only JTraderAccount keeps positions by tradable. Any other account type gives null, not an
   * empty model.
   */
  public ListModel getTradablesWithFilledOrders(TraderAccount traderAccount) {
    if(traderAccount instanceof JTraderAccount) {
      JTraderAccount jAccount = (JTraderAccount) traderAccount;
      return jAccount.getTradablesWithPositions();
    }
    return null;
  }

  /**
   * Element 0 of the target is a signed tick count and element 1 is passed as the volume. The
   * price is |ticks| × tickSize rounded to seven decimals, so {-4, 2} with tick 0.25 becomes ("1",
   * 2). A null target adds nothing.
   */
  private void addPriceAndVolume(List<StasPriceAndVolume> limits, int[] profitTarget, double tickSize) {
    if(profitTarget != null) {
      limits.add(new StasPriceAndVolume(decimalFormatter.format(roundPrice(Math.abs(profitTarget[0]) * tickSize)),
                                        profitTarget[1]));
    }
  }

  /**
   * Collects up to three limits in the order target 1, 2, 3, skipping absent targets. If target 2
   * is missing, target 3 takes array index 1.
   */
  private StasPriceAndVolume[] getProtectionLimits(ProtectionOrderSpecification protectionOrderSpecification,
                                                   double tickSize) {
    List<StasPriceAndVolume> limits = new ArrayList<StasPriceAndVolume>();
    addPriceAndVolume(limits, protectionOrderSpecification.getProfitTarget1(), tickSize);
    addPriceAndVolume(limits, protectionOrderSpecification.getProfitTarget2(), tickSize);
    addPriceAndVolume(limits, protectionOrderSpecification.getProfitTarget3(), tickSize);
    return limits.toArray(new StasPriceAndVolume[limits.size()]);
  }

  /**
   * Only specifications that are ProtectionOrderSpecification get these fields. The stop price is
   * |lossLimitSteps| × tick, step 1 is one tick, and step 2 is frequency × tick. With tick 0.5,
   * loss -6 and frequency 2 this gives "3", ".5" and "1". Unlike the profit targets, the stop
   * price is not passed through roundPrice.
   */
  private void applyProtectionParameters(ApiNewOrder newOrder, OrderSpecification orderSpecification) {
    if(orderSpecification instanceof ProtectionOrderSpecification) {
      ProtectionOrderSpecification protectionOrderSpecification = (ProtectionOrderSpecification) orderSpecification;
      double tickSize = protectionOrderSpecification.getTradable().getTickSize();
      newOrder.setProtectionLimits(getProtectionLimits(protectionOrderSpecification, tickSize));
      // The trailing stop type sends one numeric stop code. Every other stop type sends the other
      // code.
      if(protectionOrderSpecification.getStopType() == ProtectionOrderSpecification.StopType.TRAILING_STOP) {
        newOrder.setProtectionStopType(133);
      } else {
        newOrder.setProtectionStopType(27);
      }
      newOrder.setProtectionStopPrice(decimalFormatter.format(Math.abs(protectionOrderSpecification.getLossLimitSteps()) * tickSize));
      newOrder.setProtectionSteps1(decimalFormatter.format(tickSize));
      newOrder.setProtectionSteps2(decimalFormatter.format(protectionOrderSpecification.getFrequency() * tickSize));
    }
  }

  /**
   * Builds the full new-order message for a specification. A null orderID takes one from the
   * queue. If the queue has none, null is returned so that callers can queue the specification
   * instead. Throws when the account is missing or the order type needs a good-till date that is
   * absent.
   */
  ApiNewOrder createNewOrderObject(OrderSpecification orderSpecification, String orderID) throws OrderException {
    if(orderID == null) {
      orderID = getOrderID();
    }
    if(orderID == null) {
      return null;
    }

    // remote inactive orders are sent as an ApiNewExtendedOrder
    ApiNewOrder newOrder;
    // Only remote-inactive orders carry the inactive flag on the message. Locally inactive orders
    // use a plain ApiNewOrder and are held back later by sendQueuedOrder.
    if(orderSpecification.isInactive() && (orderSpecification.getInactiveType() == InactiveType.REMOTE_INACTIVE)) {
      ApiNewExtendedOrder extendedOrder = new ApiNewExtendedOrder();
      extendedOrder.setInactive(true);
      newOrder = extendedOrder;
    } else {
      newOrder = new ApiNewOrder();
    }
    OrderType orderType = orderSpecification.getOrderType();
    if(orderSpecification.getTraderAccount() == null) {
      throw new OrderException(api_bundle.getString("ErrorNoAccount"));
    }
    String user = orderSpecification.getUser();
    if(user == null) {
      user = session.getUserID();
    }
    // Any side other than BUY, SELL or TWO_SIDED, including null, is sent as CROSS.
    OrderSide buySell;
    if(orderSpecification.getBuySell() == BuySell.BUY) {
      buySell = OrderSide.BUY;
    } else if(orderSpecification.getBuySell() == BuySell.SELL) {
      buySell = OrderSide.SELL;
    } else if(orderSpecification.getBuySell() == BuySell.TWO_SIDED) {
      buySell = OrderSide.TWO_SIDED;
    } else {
      buySell = OrderSide.CROSS;
    }

    // override senderLocationID if specified
    String senderLoc = orderSpecification.getSenderLocationID();
    if(senderLoc == null) {
      senderLoc = getSession().getSenderLocationID();
    }

    // get the APIM to use
    Apim ap = orderSpecification.getApim();
    // The APIM falls back from the specification to the session and then to Apim.MANUAL, so the
    // message always carries one.
    if(ap == null) {
      ap = getSession().getAPIM();
      if(ap == null) {
        ap = Apim.MANUAL;
      }
    }

    // Exchange, commodity and contract date all come from the tradable, so the specification must
    // have a tradable with an exchange and a commodity.
    newOrder.setMandatoryField(orderID,
                               user,
                               orderSpecification.getTraderAccount().getName(),
                               orderType.getOrderType(),
                               orderSpecification.getTradable().getExchange().getName(),
                               orderSpecification.getTradable().getCommodity().getName(),
                               orderSpecification.getTradable().getDate(),
                               buySell,
                               senderLoc,
                               ap);


    newOrder.setNGHandler(orderSpecification.getTradable().getNGHandler());

    setOrderRouteInformation(orderSpecification, newOrder);

    newOrder.setOrderTypeId(orderType.getOrderTypeId());

    // clord_id
    newOrder.setClientOrderId(orderSpecification.getClientOrderId());

    // time_in_force
    newOrder.setTimeInForce(orderSpecification.getTimeInForce());

    // Prices are sent only as far as the order type asks for them. A type needing one price
    // ignores price2 even when it is set, and nothing is sent when the tradable has no price
    // format.
    Price p1 = orderSpecification.getPrice();
    Price p2 = orderSpecification.getPrice2();
    AbstractPriceFormat pf = (AbstractPriceFormat) orderSpecification.getTradable().getPriceFormat();
    int numOfPrices = orderType.getNumPricesReqd();
    if(numOfPrices > 0 && pf != null && p1 != null) {
      newOrder.setPrice(pf.formatAPIPrice(p1));
      if(numOfPrices > 1 && pf != null && p2 != null) {
        newOrder.setPrice2(pf.formatAPIPrice(p2));
      }
    }

    newOrder.setTargetLots(orderSpecification.getLots());
    // The numeric open/close code is sent as the one-letter code from getOpenCloseSpecHege.
    newOrder.setOpenClose(getOpenCloseSpecHege(orderSpecification.getOpenClose()));

    // Sells are negative and every other side is positive, so selling 5 lots gives -5 for the
    // margin calculation.
    int signedLots = orderSpecification.getBuySell() == BuySell.SELL ?
                                                        - orderSpecification.getLots() : orderSpecification.getLots();

    // Inactive orders, local or remote, carry no margin figure. The market snapshot below is
    // attached in every case.
    if(!orderSpecification.isInactive()) {
      setMargin(newOrder,
                orderSpecification.getTradable(),
                (JTraderAccount) orderSpecification.getTraderAccount(),
                signedLots);
    }
    setPriceStringsToMessage(
                             newOrder,
                             orderSpecification.getTradable(),
                             (JTraderAccount) orderSpecification.getTraderAccount());

    // A missing date is only an error for order types that ask for one or more dates.
    if(orderType.getNumDatesReqd() > 0) {
      Date gtd = orderSpecification.getGtd();
      if(gtd == null) {
        throw new OrderException(api_bundle.getString("ErrorGTDMissing"));
      }
      newOrder.setGoodTillDate(gtd);
    }

    // The big reference set here can be replaced later by the asset allocation string, and then by
    // an extended specification's own big reference. The last one set wins.
    if(orderSpecification.getReference() != null) {
      newOrder.setReference(orderSpecification.getReference());
    }
    if(orderSpecification.getBigReference() != null) {
      newOrder.setBigReference(orderSpecification.getBigReference());
    }
    // Priority -1 and a null trigger time mean unset, so neither field is sent in that case.
    if(orderSpecification.getOrderType().isRealSynthetic()) {
      if(orderSpecification.getSyomsPriority() != -1) {
        newOrder.setSyomsPriority(orderSpecification.getSyomsPriority());
      }
      if(orderSpecification.getSyomsTriggerTime() != null) {
        newOrder.setSyomsTriggerTime(orderSpecification.getSyomsTriggerTime());
      }
    }
    // The exchange field, back office id and badge number are copied only when the specification
    // has at least one extra order field. For extended specifications, non-empty values set later
    // replace them.
    List<ExtraOrderField> extraField = orderSpecification.getExtraOrderFields();
    if(extraField != null && !extraField.isEmpty()) {
      newOrder.setExchangeField(orderSpecification.getExchangeAccountClass());
      newOrder.setBackOfficeID(orderSpecification.getBackOfficeID());
      newOrder.setBadgeNumber(orderSpecification.getBadgeNumber());
    }
    if(orderSpecification.getAssetAllocationInfo() != null) {
      newOrder.setBigReference(
                               getAssetAllocationString(orderSpecification.getAssetAllocationInfo()));
    }
    // A random iceberg uses its minimum clip as the lower bound. A fixed iceberg sends the clip
    // size as both bounds.
    if(orderSpecification instanceof IcebergOrderSpecification) {
      IcebergOrderSpecification icebergSpec = (IcebergOrderSpecification) orderSpecification;
      boolean random = icebergSpec.isRandom();
      newOrder.setRandomizedIceberg(random);
      if(random) {
        newOrder.setMinClipSize(icebergSpec.getMinimumClipSize());
      } else {
        newOrder.setMinClipSize(icebergSpec.getClipSize());
      }
      newOrder.setMaxClipSize(icebergSpec.getClipSize());
    }
    // Volumes are put in the clip fields: the hidden volume as the minimum and the main volume as
    // the maximum. This step runs after the iceberg step, so it wins if both apply.
    if(orderSpecification instanceof LimitFASOrderSpecification) {
      LimitFASOrderSpecification limitFASSpec = (LimitFASOrderSpecification) orderSpecification;
      newOrder.setMinClipSize(limitFASSpec.getHiddenVolume());
      newOrder.setMaxClipSize(limitFASSpec.getMainVolume());
    }
    applyProtectionParameters(newOrder, orderSpecification);
    // The user chosen depends on the side: the offer user for a sell, the bid user for a buy.
    // Other sides send no user.
    if(orderSpecification instanceof LiffeAgainstActualsOrderSpecification) {
      LiffeAgainstActualsOrderSpecification aaSpecification = (LiffeAgainstActualsOrderSpecification) orderSpecification;
      if(orderSpecification.getBuySell() == BuySell.SELL && aaSpecification.getOfferUser() != null) {
        newOrder.setAAUser(aaSpecification.getOfferUser());
      }
      if(orderSpecification.getBuySell() == BuySell.BUY && aaSpecification.getBidUser() != null) {
        newOrder.setAAUser(aaSpecification.getBidUser());
      }
    }
    // Each basis field is sent only when present. Only the first character of a non-empty
    // methodology is kept, so "Abc" is sent as "A".
    if(orderSpecification instanceof LiffeBasisOrderSpecification) {
      LiffeBasisOrderSpecification basisSpecification = (LiffeBasisOrderSpecification) orderSpecification;
      if(basisSpecification.getIsinCode() != null) {
        newOrder.setBasisISIN(basisSpecification.getIsinCode());
      }
      if(basisSpecification.getCashPrice() != null) {
        newOrder.setBasisCashPrice(basisSpecification.getCashPrice());
      }
      if(basisSpecification.getRefNo() != null) {
        newOrder.setBasisReferenceNo(basisSpecification.getRefNo());
      }
      if((basisSpecification.getMethodology() != null) &&
         (basisSpecification.getMethodology().length() > 0))
      {
        newOrder.setBasisMethodology(basisSpecification.getMethodology().substring(0, 1));
      }
    }

    // Extended specifications can replace fields set above. Strings are copied only when non-null,
    // and the three account fields only when also non-empty.
    if(orderSpecification instanceof ExtendedOrderSpecification) {
      ExtendedOrderSpecification eos = (ExtendedOrderSpecification) orderSpecification;
      if(eos.getXrefp() != null) {
        newOrder.setXRef(String.valueOf(eos.getXrefp()));
      }
      if(eos.getBigReference() != null) {
        newOrder.setBigReference(eos.getBigReference());
      }
      if(eos.getRawPrice() != null) {
        newOrder.setRawPrice(eos.getRawPrice());
      }
      if(eos.getRawPrice2() != null) {
        newOrder.setRawPrice2(eos.getRawPrice2());
      }
      if(eos.getExecutionID() != null) {
        newOrder.setExecutionID(eos.getExecutionID());
      }
      if(eos.getClientOrderID() != null) {
        newOrder.setClientID(eos.getClientOrderID());
      }
      if(eos.getEsaRef() != null) {
        newOrder.setAssociatedRFQId(eos.getEsaRef());
      }
      if(eos.getParentID() != null) {
        newOrder.setParentOrderID(eos.getParentID());
      }
      if(eos.getApim() != null) {
        newOrder.setApim(eos.getApim());
      }
      if(eos.getAutomatedPriceInjectionModelUser() != null) {
        newOrder.setApimUser(eos.getAutomatedPriceInjectionModelUser());
      }
      // The three extra prices need the tradable's price format. Without one they are silently
      // left out.
      if(pf != null) {
        if(eos.getIcsNearLegPrice() != null) {
          newOrder.setIcsNearLegPrice(pf.formatAPIPrice(eos.getIcsNearLegPrice()));
        }
        if(eos.getIcsFarLegPrice() != null) {
          newOrder.setIcsFarLegPrice(pf.formatAPIPrice(eos.getIcsFarLegPrice()));
        }
        if(eos.getYdspAudit() != null) {
          newOrder.setYdspAudit(pf.formatAPIPrice(eos.getYdspAudit()));
        }
      }
      String exchangeAcctClass = eos.getExchangeAccountClass();
      if((exchangeAcctClass != null) && (exchangeAcctClass.length() > 0)) {
        newOrder.setExchangeField(exchangeAcctClass);
      }
      String backOfficeId = eos.getBackOfficeID();
      if((backOfficeId != null) && (backOfficeId.length() > 0)) {
        newOrder.setBackOfficeID(backOfficeId);
      }
      String badgeNumber = eos.getBadgeNumber();
      if((badgeNumber != null) && (badgeNumber.length() > 0)) {
        newOrder.setBadgeNumber(badgeNumber);
      }
    }

    int ticketType = orderSpecification.getOrderType().getTicketTypeId();
    // Ticket type 4 takes both clip bounds from the specification's clip size. This runs after the
    // iceberg and FAS steps and replaces their values.
    if(ticketType == 4) {
      newOrder.setMinClipSize(orderSpecification.getClipSize());
      newOrder.setMaxClipSize(orderSpecification.getClipSize());
    }
    // Child orders walk up to their topmost parent. When that root is an API algo order, the child
    // carries the root's algo type, unless the child is itself a real synthetic, which sends null.
    if(orderSpecification instanceof ChildOrderSpecification) {
      ChildOrderSpecification childOrderSpecification = (ChildOrderSpecification) orderSpecification;
      Order parentOrder = childOrderSpecification.getParentOrder();
      if(parentOrder != null) {
        while(parentOrder.getParentOrder() != null) {
          parentOrder = parentOrder.getParentOrder();
        }
      }
      if(OrderType.isAPIAlgoOrder(parentOrder)) {
        OrderType childOrderType = childOrderSpecification.getOrderType();
        if(childOrderType.isRealSynthetic()) {
          newOrder.setAPIAlgoOrderParams(null);
        } else {
          int orderTypeId = parentOrder.getOrderType().getOrderTypeId();
          newOrder.setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(orderTypeId));
        }
      }
    } else {
      // A top-level order with an OCO opposite gets the algo parameters for order type 0.
      if(orderSpecification.getOcoOppOrderSpecification() != null) {
        newOrder.setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(0));
      }
    }

    return newOrder;
  }

  /**
   * A route is sent only for accounts that have broker order routes. A blank or whitespace route
   * is sent as null, not as an empty string.
   */
  private void setOrderRouteInformation(OrderSpecification orderSpecification, ApiNewOrder newOrder) {
    if(orderSpecification.getTraderAccount().hasBorkerOrderRoutes()) {
      String orderRoute = orderSpecification.getOrderRoute();
      if(orderRoute == null || orderRoute.trim().length() == 0) {
        orderRoute = null;
      }
      newOrder.setOrderRoute(orderRoute);
    }
  }

  /**
   * Trading needs feature 0 for the order's user unless the specification is a child of a
   * broker-intervention order. The account must also exist and be tradable.
   */
  protected void checkPlacement(OrderSpecification orderSpecification) throws OrderException {
    if(!session.isFeatureSupported(getUserName(orderSpecification), 0) &&
      !isBrokerInterventionOrderSpec(orderSpecification)) {
      throw new OrderException(api_bundle.getString("ErrorUserCannotTrade"), OrderException.Type.USER_CANNOT_TRADE);
    }
    if(orderSpecification.getTraderAccount() == null) {
      throw new OrderException(api_bundle.getString("ErrorNoAccount"), OrderException.Type.NO_ACCOUNT);
    }
    if(!orderSpecification.getTraderAccount().isTradable()) {
      throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"),
                               OrderException.Type.VIEW_ONLY_TRADER);
    }
  }

  /**
   * A batch type above zero sends the order as a two-sided batch, except for the type ids
   * isPrismOrderType accepts. An OCO specification places its first order now and only reserves
   * the second id. The OCOOrder wrapper, with its own local id, receives that id and is listed in
   * place of the inner order.
   */
  protected Order placeActualOrder(OrderSpecification orderSpecification) throws OrderException {
    int batchType = getBatchType(orderSpecification.getOrderType());
    if(batchType > 0 && !isPrismOrderType(orderSpecification.getOrderType())) {
      return placeBatch(orderSpecification, batchType);
    }
    if(orderSpecification.getOcoOppOrderSpecification() != null) {
      Order limitOrder = placeOriginalOrder(orderSpecification); 
      String order2Id = getOrderID();
      OCOOrder result = new OCOOrder(session, 
                                     orderSpecification, 
                                     getOCOOrderId(), 
                                     limitOrder, 
                                     order2Id); 
      assignToList(result);
      return result;
    } 
    return placeOriginalOrder(orderSpecification);
  }

  /**
   * Places one order, or queues it when no order id is free. The placement counter is raised
   * before the message is built, so queued and failed attempts are counted too.
   */
  private Order placeOriginalOrder(OrderSpecification orderSpecification) throws OrderException {
    String orderId = null;
    // counter stats
    getOrderStats().updateStats(new Pair(orderSpecification.getTradable().getExchange(), orderSpecification.getTraderAccount()),
                                OrderStats.CounterType.PLACE_COUNTER,
                                1);
    ApiNewOrder newOrder = createNewOrderObject(orderSpecification, orderSpecification.getEnforcedOrderId());
    JOrder order;
    if(newOrder != null) {
      boolean isInactive = false;
      // An inactive broker-intervention child takes a local id made of the parent's id, "Tmp" and
      // the parent's current child count. For a parent "P7" with two children this gives "P7Tmp2".
      if(isBrokerInterventionOrderSpec(orderSpecification) && orderSpecification.isInactive()) {
        Order parentOrder = ((ChildOrderSpecification) orderSpecification).getParentOrder();
        orderId = parentOrder.getOrderInfo().getPATSId() + "Tmp";
        if(parentOrder.getSubObjects() != null) {
          orderId += parentOrder.getSubObjects().size();
        }
        isInactive = true;
      }
      if(orderId == null) {
        orderId = newOrder.getOrderId();
      }
      order = new JOrder(getSession(), orderSpecification, orderId);
      if(isInactive) {
        order.setOrderInactive(true);
      }
      // sendQueuedOrder requires the new JOrder's info to be a QueuedOrderInfo, and throws
      // otherwise.
      order.createBatchParams(newOrder);
      order.setExternallyPlaced(orderSpecification.isExternallyPlaced());
      sendQueuedOrder(order, newOrder);
    } else {
      logger.warn("Queueing order... ");
      // With no id available, the queue keeps the specification and returns the order that stands
      // for it until an id arrives.
      order = orderQueue.queueRequest(orderSpecification);
    }
    return order;
  }

  /**
   * Checks login, permission to trade the account, then permission to trade the contract, before
   * placing. A missing tradable, exchange or commodity is caught and checked as null names instead
   * of failing there.
   */
  public Order placeOrder(OrderSpecification orderSpecification) throws OrderException {
    if(!getSession().isLoggedIn()) {
      throw new OrderException(api_bundle.getString("ErrorNotConnectedNewOrder"));
    } else if(!Permissions.getInstance().isPermitted(orderSpecification.getUser(), 
                                              Permissions.AccessSubject.TRADER_ACCOUNT, 
                                              Permissions.AccessAction.TRADE, 
                                              orderSpecification.getTraderAccount().getName())) {
      throw new OrderException(api_bundle.getString("ErrorTraderAccountNotPermitted"));
    }
    String exchangeName;
    String commodityName;
    try {
      exchangeName = orderSpecification.getTradable().getExchange().getName();
      commodityName = orderSpecification.getTradable().getCommodity().getName();
    } catch(NullPointerException e) {
      exchangeName = null;
      commodityName = null;
    }
    if(!Permissions.getInstance().isPermitted(orderSpecification.getUser(), 
                                              Permissions.AccessSubject.CONTRACT, 
                                              Permissions.AccessAction.TRADE, 
                                              exchangeName,
                                              commodityName)) {
      throw new OrderException(api_bundle.getString("ErrorContractNotPermitted"));
    }
    return placeTheActualOrder(orderSpecification);
  }

  /**
   * A blank user on the specification is replaced with the session's user id, which changes the
   * caller's specification. Synthetic types go to their manager. Their non-JOrder results get a
   * listener that calls assignToList again on every "state" change. The placement is logged with
   * the id of the resulting order.
   */
  protected Order placeTheActualOrder(OrderSpecification orderSpecification) throws OrderException {
    String userName = orderSpecification.getUser();
    if(userName == null || userName.trim().length() == 0) {
      orderSpecification.setUser(session.getUser().getUserId());
    }
    checkPlacement(orderSpecification);
    SyntheticOrderManager som = isHandledClientSide(orderSpecification.getOrderType());
    Order order;
    if(som == null) {
      order = placeActualOrder(orderSpecification);
    } else {
      order = som.placeOrder(orderSpecification);
      if(!(order instanceof JOrder)) {
        order.addPropertyChangeListener("state", new OrderAssigner());
      }
      assignToList(order);
    }
    logPlacement(orderSpecification, order.getOrderInfo().getPATSId());
    return order;
  }

  /**
   * Validates and sends an order built earlier. The algo string is added before validation. The
   * specification's enforced id is set to the message's id so the validator sees the real id. A
   * non-null validator result aborts the send. Locally inactive orders pass validation but are
   * kept on the client only.
   */
  public void sendQueuedOrder(JOrder order, ApiNewOrder newOrder) throws OrderException {
    OrderInfo oi = order.getOrderInfo();
    if(!(oi instanceof QueuedOrderInfo)) {
      throw new OrderException("Attempted to send a non queued order");
    }
    QueuedOrderInfo qoi = (QueuedOrderInfo) oi;
    // validate it before sending
    addAlgoValues(qoi.getOrderSpecification(), newOrder);
    if(orderValidator != null) {
      qoi.getOrderSpecification().setEnforcedOrderId(newOrder.getOrderId());
      String result = orderValidator.validateNewOrderRequest(qoi.getOrderSpecification());
      if(result != null) {
        throw new OrderException(result);
      }
    }
    // if it should be sent over the wire, do so...
    if(!order.getOrderInfo().isLocalInactive()) {
      getSession().sendOrder(newOrder, order);
    }
  }

  /**
   * Joins tag strings with "|": first the supplied values, then the order type's constants. Values
   * A, B and constant C give "A|B|C". When the type has no constants or the values are null or
   * empty, no algo string is set at all.
   */
  private void addAlgoValues(Collection<AlgoValue> algoValues,
                             OrderType orderType,
                             AbstractStasOrderObject amendOrder) throws AlgoException {
    List<AlgoValue> constants = orderType.getAlgoConstants();
    StringBuilder sb = new StringBuilder();
    if((constants != null) && (algoValues != null) && (algoValues.size() != 0)) {
      boolean isFirst = true;
      // join the values with constants and 
      // build the algo string
      for(AlgoValue value: algoValues) {
        if(!isFirst) {
          sb.append("|");
        } else {
          isFirst = false;
        }
        sb.append(value.getTagValueString());
      }
      for(AlgoValue constant: constants) {
        if(!isFirst) {
          sb.append("|");
        } else {
          isFirst = false;
        }
        sb.append(constant.getTagValueString());
      }
      amendOrder.setAlgoValues(sb.toString());
    }
  }

  /**
   * Same joining as for amendments, but for FIX algo order types, values that FixAlgoUtil marks as
   * not to be sent are skipped. Any AlgoException becomes an OrderException.
   */
  private void addAlgoValues(OrderSpecification orderSpecification, AbstractStasOrderObject newOrder) throws OrderException {
    try {
      OrderType orderType = orderSpecification.getOrderType();
      List<AlgoValue> constants = orderType.getAlgoConstants();
      StringBuilder sb = new StringBuilder();
      Collection<AlgoValue> algoValues = orderSpecification.getAlgoValues();
      if((algoValues != null) && (algoValues.size() != 0) && (constants != null)) {
        boolean isFirst = true;
        // join the values with constants and 
        // build the algo string
        for(AlgoValue value: algoValues) {
          // skip fix algo values that are not meant to be sent
          if(OrderType.isFixAlgo(orderType.getOrderTypeId()) && !FixAlgoUtil.shouldAlgoValueSend(value)) {
            continue;
          }
          if(!isFirst) {
            sb.append("|");
          } else {
            isFirst = false;
          }
          sb.append(value.getTagValueString());
        }
        for(AlgoValue constant: constants) {
          if(!isFirst) {
            sb.append("|");
          } else {
            isFirst = false;
          }
          sb.append(constant.getTagValueString());
        }
        newOrder.setAlgoValues(sb.toString());
      }
    } catch (AlgoException ae) {
      throw new OrderException("Invalid ALgo XML");
    }
  }

  /**
   * Both sides are built from their own specifications and then forced to the exchange's order
   * type id 2. The first side's order id becomes the batch id. When no enforced id is set, each
   * side takes its own id from the queue.
   */
  private Order placeBatch(OrderSpecification orderSpecification, int batchType)
    throws OrderException {
    ApiNewOrder order1 = createNewOrderObject(orderSpecification, orderSpecification.getEnforcedOrderId());
    // batch orders are sent as limit orders
    OrderType limit = orderSpecification.getTradable().getExchange().getOrderType(2);
    order1.setOrderType(limit.getOrderType());
    order1.setOrderTypeId(limit.getOrderTypeId());
    OrderSpecification spec2 = orderSpecification.getOpposingOrderSpecification();
    ApiNewOrder order2 = createNewOrderObject(spec2, orderSpecification.getEnforcedOrderId());
    order2.setOrderType(limit.getOrderType());
    order2.setOrderTypeId(limit.getOrderTypeId());
    String batchId = order1.getOrderId();
    ApiNewWholeSaleOrder wholeSaleOrder = new ApiNewWholeSaleOrder(batchId);
    wholeSaleOrder.addNewOrder(order1);
    order1.setBatchType(batchType);
    JOrder jOrder1 = new JOrder(session, orderSpecification, order1.getOrderId());
    order2.setBatchType(batchType);
    JOrder jOrder2 = new JOrder(session, spec2, order2.getOrderId());
    // populate the subOrders 
    LinkedList<Order> subOrders = new LinkedList<Order>();
    subOrders.add(jOrder1);
    subOrders.add(jOrder2);
    wholeSaleOrder.addNewOrder(order2);
    JBatchOrder result = new JBatchOrder(session, orderSpecification, subOrders, batchType, batchId);
    // check for prices
    if(orderSpecification.getTradable() instanceof Strategy) {
      ArrayList<Price> prices = null;
      if(orderSpecification instanceof LiffeBlockOrderSpecification) {
        prices = ((LiffeBlockOrderSpecification) orderSpecification).getStrategyPrices();
      } else if(orderSpecification instanceof CrossOrderSpecification) {
        prices = ((CrossOrderSpecification) orderSpecification).getStrategyPrices();
      }
      int lots = orderSpecification.getLots();
      if(prices != null && prices.size() > 0) {
        Strategy strategy = ((Strategy) orderSpecification.getTradable());
        int fillNo = 1;
        for (int i = 0; i < strategy.getNumberOfLegs(); i++) {
          // add fill for buy side
          wholeSaleOrder.addFill(
                                 createBatchLegFill(strategy, 
                                                    i, 
                                                    lots, 
                                                    prices.get(i), 
                                                    order1.getOrderId(), 
                                                    OrderSide.BUY, 
                                                    fillNo++));
          // add fill for sell side
          wholeSaleOrder.addFill(
                                 createBatchLegFill(strategy, 
                                                    i, 
                                                    lots, 
                                                    prices.get(i), 
                                                    order2.getOrderId(), 
                                                    OrderSide.SELL, 
                                                    fillNo++));
        }
      }
    }
    // The whole batch goes out as one message, and only the JBatchOrder wrapper is put into the
    // lists.
    sendOrderMessage(wholeSaleOrder);
    assignToList(result);
    return result;
  }

  /**
   * Builds one off-market fill for a strategy leg. Future legs of a volatility strategy scale the
   * lots by delta / 100. Other legs use their volume ratio when it is positive, and 1 otherwise.
   */
  private StasFill createBatchLegFill(Strategy strategy, 
                                      int leg, 
                                      int lots, 
                                      Price price, 
                                      String orderID, 
                                      OrderSide side, 
                                      int fillNo) 
    throws OrderException {
    StasFill fill1 = new StasFill();
    StrategyLeg strategyLeg = strategy.getLeg(leg);
    double volumeRatio = 1.0;
    if(strategy.hasCategory(Strategy.StrategyCategory.VOLATILITY) && 
       strategyLeg.getTradable().getType() == Tradable.Type.FUTURE) {
      volumeRatio = strategyLeg.getDelta() / 100.0;
    } else {
      int vr = strategyLeg.getVolumeRatio();
      if(vr > 0) {
        volumeRatio = vr;
      }
    } 
    Tradable legTradable = strategyLeg.getTradable();
    AbstractPriceFormat pf = (AbstractPriceFormat) legTradable.getPriceFormat();
    fill1.setExchange(legTradable.getExchange().getName());
    fill1.setTradeID("OFFMARKET");
    fill1.setFillNumber(fillNo);
    fill1.setCommodity(legTradable.getName());
    fill1.setContractDate(legTradable.getDate());
    fill1.setSide(side);
    // always send an int
    int legLots = (int) (lots * volumeRatio);
    if(legLots <= 0) {
      throw new OrderException(api_bundle.getString("ErrorInvalidLegLots"));
    }
    fill1.setLots(legLots);
    // A missing price is sent as "0". Without a price format, the price's own string form is used.
    if(price == null) {
      fill1.setPrice("0");
    } else if(pf != null) {
      fill1.setPrice(pf.formatAPIPrice(price));
    } else {
      fill1.setPrice(price.getStringValue(false, false));
    }
    fill1.setOrderId(orderID);
    fill1.setFillType(52);
    fill1.setLegNumber(leg + 1);
    return fill1;
  }

  /**
   * Sets the margin only for accounts with a rating. The sent margin is the account's current
   * margin plus the trade's extra margin, floored at zero, so 1000 with a change of -50 sends
   * 1000. The price is parsed back from the message's own price string, so that string must
   * already be set.
   */
  private void setMargin(AbstractStasOrderObject newOrder, 
                         Tradable t, 
                         JTraderAccount account, 
                         int lotsDelta) 
    throws OrderException {
    JRating rating = account.getRating();
    if(rating != null) {
      Price orderPrice = 
        ((AbstractPriceFormat) t.getPriceFormat()).getAPIPrice(newOrder.getPrice());
      double totalMargin = account.getMargin();
      double marginChange = t.getMarginForTrade(account, orderPrice, lotsDelta);
      if(marginChange < 0) {
        marginChange = 0;
      }
      newOrder.setMargin(totalMargin + marginChange);
      // When this calculation applies, the tradable is used as an Option and a one-lot premium is
      // sent. A positive lotsDelta counts as a buy, and zero or negative as a sell. With no order
      // price, the tradable's price at index 1 is used.
      if(JORMManager.isORMCalculation(session, t)) {
        BuySell buySell = lotsDelta > 0 ? BuySell.BUY : BuySell.SELL;
        double opr = 0.0;
        if(orderPrice == null) {
          orderPrice = t.getPrice(1);
        }
        if(orderPrice != null) {
          opr = ((Option)t).getOptionPremium(orderPrice.getPrice(), 1, buySell);
        }
        newOrder.setOptionsPremium(opr);
      }
    }
  }

  /**
   * Attaches the market snapshot and the account's PnL to any order message. Prices at indices 0,
   * 1, 5 and 77 are read as bid, offer, ltp and ydsp. The ltv is the volume of the ltp price.
   * Without a price format, all five strings are sent as null.
   */
  private void setPriceStringsToMessage(AbstractStasOrderObject newOrder, Tradable t, JTraderAccount account) {
    Price bid = t.getPriceSigned(PriceSignature.getSignature(DIGEST), 0);
    Price offer = t.getPriceSigned(PriceSignature.getSignature(DIGEST), 1);
    Price ltp = t.getPriceSigned(PriceSignature.getSignature(DIGEST), 5);
    Price ydsp = t.getPriceSigned(PriceSignature.getSignature(DIGEST), 77);
    AbstractPriceFormat pf = (AbstractPriceFormat) t.getPriceFormat();
    String bidString = null;
    String offerString = null;
    String ltpString = null;
    String ltvString = null;
    String ydspString = null;
    if(pf != null) {
      if(bid != null) {
        bidString = pf.formatAPIPrice(bid);
      }
      if(offer != null) {
        offerString = pf.formatAPIPrice(offer);
      }
      if(ltp != null) {
        ltpString = pf.formatAPIPrice(ltp);
        ltvString = Utils.internInt(ltp.getVolume()).toString();
      }
      if(ydsp != null) {
        ydspString = pf.formatAPIPrice(ydsp);
      }
    }
    newOrder.setCurrentState(account.getPnL(), bidString, offerString, ltpString, ltvString, ydspString);
  }

  /**
   * Returns null when the queue has no id ready. createNewOrderObject relies on that.
   */
  private String getOrderID() {
    return getOrderQueue().getOrderId();
  }
  
  /**
   * Joins the bundle's OCO prefix with the counter, so successive calls give prefix+"1",
   * prefix+"2", and so on.
   */
  private String getOCOOrderId() {
    String orderId = api_bundle.getString("OCOOrderType") + ocoOrderId++;
    return orderId;
  }

  public String queryNextAvailableOrderId() {
    return orderQueue.queryNextAvailableOrderId();
  }

  /**
   * Places each specification in turn. The first failure throws and the list is lost, but the
   * orders already placed stay live.
   */
  public List<com.peltalor.api.Order> placeOrder(List<OrderSpecification> orderSpecifications)
    throws OrderException {
    if(!session.isLoggedIn()) {
      throw new OrderException(api_bundle.getString("ErrorNotConnected"));
    }
    List<com.peltalor.api.Order> result = new ArrayList<com.peltalor.api.Order>();
    for(OrderSpecification spec: orderSpecifications) {
      result.add(placeOrder(spec));
    }
    return result;
  }

  /**
   * Records the placement as a play item through the session.
   */
  private void logPlacement(OrderSpecification spec, String orderId) {
    APIPlaceOrderPlayItem p = new APIPlaceOrderPlayItem(spec, session.getDingoPlayer(), orderId);
    session.logForDingo(p);
  }

  private void logAmendment(OrderAmendment amendment, Order order, boolean ignoreDelegates) {
    DingoAmendPlayItem p = new DingoAmendPlayItem(order, amendment, ignoreDelegates, session.getDingoPlayer());
    session.logForDingo(p);
  }

  private void logCancellation(Order order, boolean ignoreDelegates) {
    DingoCancelPlayItem p = new DingoCancelPlayItem(session, session.getDingoPlayer(), order, ignoreDelegates);
    session.logForDingo(p);
  }

  /**
   * A child of a JBatchOrder whose type id is one of the listed ids cannot be amended on its own.
   */
  private void checkWholesaleOrder(Order order) throws OrderException {
    if(order.getParentOrder() != null && order.getParentOrder() instanceof JBatchOrder) {
      JBatchOrder batchOrder = (JBatchOrder) order.getParentOrder();
      int orderTypeId = batchOrder.getOrderType().getOrderTypeId();
      if(orderTypeId == 43 || 
         orderTypeId == 45 || 
         orderTypeId == 44 || 
         orderTypeId == 42 ||
         orderTypeId == 46 || 
         orderTypeId == 49) 
      {
          throw new OrderException(api_bundle.getString("ErrorWholesaleChildAmend"));
      }
    }
  }

  /**
   * An OCO wrapper amends its first order when it can, passes the second order's own amendment to
   * the wrapper, and then updates the wrapper itself. The first order's canAmend is read again
   * after its amendment has been sent, so that last step depends on the first order's state at
   * that point.
   */
  public void amend(Order order, OrderAmendment amendment) throws OrderException {
    Order parentOrder = order.getParentOrder(); 
    if(order instanceof OCOOrder || 
       (parentOrder != null && parentOrder instanceof OCOOrder)) {
      if(order instanceof OCOOrder) {
        OCOOrder ocoOrder = (OCOOrder) order;
        if(ocoOrder.getOrder1().getOrderInfo().canAmend()) { 
          amend(ocoOrder.getOrder1(), amendment, false);
        }
        if(ocoOrder.getOrder2().getOrderInfo().canAmend()) {
          ocoOrder.updateOrder(((OCOOrder) order).getOrder2(), amendment.getOcoOrder2Amendment(), true);
        }
        if(ocoOrder.getOrder1().getOrderInfo().canAmend()) {
          ocoOrder.updateOrder(order, amendment, false);
        }
      } 
      // For a child of an OCO, the id decides the path. The second order only updates the wrapper.
      // The first order is amended and then the wrapper is updated with the same amendment.
      if(parentOrder != null && order instanceof JOrder && parentOrder instanceof OCOOrder) {
        JOrder jOrder = (JOrder) order;
        OCOOrder ocoOrder = (OCOOrder) parentOrder;
        String order1Id = ocoOrder.getOrder1().getOrderInfo().getPATSId();
        String order2Id = ocoOrder.getOrder2().getOrderInfo().getPATSId();
        String amendOrderID = order.getOrderInfo().getPATSId();
        if(order2Id.equals(amendOrderID)) {
          if(ocoOrder.getOrder2().getOrderInfo().canAmend()) {
            ocoOrder.updateOrder(jOrder, amendment, false);
          }
        } else if(order1Id.equals(amendOrderID)) {
          if(order.getOrderInfo().canAmend()) {
            amend(order, amendment, false);
            ocoOrder.updateOrder(ocoOrder, amendment, false);
          }
        }
      } 
    } else {
      amend(order, amendment, false);
    }
  }

  /**
   * The amendment is logged before any check, so rejected amendments are logged too. Amending a
   * completed order that has fills needs feature 25. An amendment to 0 lots becomes a cancellation
   * that passes the amendment on. Orders under an OrderDelegate go to the delegate unless
   * ignoreDelegates is set.
   */
  public void amend(Order order, OrderAmendment amendment, boolean ignoreDelegates)
    throws OrderException {
    if(!session.isLoggedIn()) {
      throw new OrderException(api_bundle.getString("ErrorNotConnectedAmend"));
    }
    logAmendment(amendment, order, ignoreDelegates);
    if(!session.isFeatureSupported(getUserName(amendment), 25) && 
       order.getOrderInfo().isCompleted() && order.getOrderInfo().getFilledLots() > 0) {
      throw new OrderException(api_bundle.getString("ErrorPostTradeAmendsNotPermitted"));
    }
    if(!order.getOrderInfo().getTraderAccount().isTradable()) {
      throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"),
                               OrderException.Type.VIEW_ONLY_TRADER);
    }
    // Amendments to broker-intervention children are first checked by the session's
    // broker-intervention manager, which can throw.
    if(order.getParentOrder() != null && order.getParentOrder().getOrderType().isBrokerIntervention()) {
      session.getBrokerInterventionManager().
        checkSpecification(order.getParentOrder(), amendment, order.getOrderType());
    }
    checkWholesaleOrder(order);
    if(amendment.getLots() == 0) {
      cancel(order, ignoreDelegates, amendment, amendment.getUser());
    } else {
      OrderInfo oi = order.getOrderInfo();
      SyntheticOrderManager som = isHandledClientSide(order.getOrderType());
      if(ignoreDelegates || !(order.getParentOrder() instanceof OrderDelegate)) {
        if(order instanceof JOrder) {
          amendJOrder(order, amendment, oi);
        } else if(som != null) {
          som.amend(order, amendment);
        } else {
          // Orders that are neither JOrder nor handled by a synthetic manager cannot be amended
          // here. Only the error message differs between the listed batch type ids and other
          // types.
          int orderTypeId = order.getOrderType().getOrderTypeId();
          if(orderTypeId == 45 || orderTypeId == 43 ||
             orderTypeId == 44 || orderTypeId == 42) {
            throw new OrderException(api_bundle.getString("ErrorAmendmentNotSupported"));
          } else {
            throw new OrderException(api_bundle.getString("ErrorNotYetImplemented"));
          }
        }
      } else {
        OrderDelegate orderDelegate = (OrderDelegate) order.getParentOrder();
        orderDelegate.amend(order, amendment);
      }
    }
  }

  /**
   * Raises the amend counter, then picks one of three paths. A locally inactive order updates its
   * queued info in place with no message. An order whose JOrder says amendments must queue hands
   * the amendment over. Any other order gets a message built and sent now.
   */
  protected void amendJOrder(Order order, OrderAmendment amendment, OrderInfo oi)
    throws OrderException {
    JOrder jOrder = (JOrder) order;
    // counter stats
    orderStats.updateStats(new Pair(order.getTradable().getExchange(), order.getOrderInfo().getTraderAccount()),
                           OrderStats.CounterType.AMEND_COUNTER,
                           1);
    if(oi.isLocalInactive()) {
      QueuedOrderInfo qoi = (QueuedOrderInfo) oi;
      jOrder.setOrderInfo(qoi.amend(amendment));
    } else if(jOrder.doesAmendmentRequireQueuing()) {
      jOrder.queueAmendment(amendment);
    } else {
      ApiAmendOrder amend = createApiAmendOrder(order, amendment, oi, jOrder);
      sendOrderMessage(amend);
    }
  }

  /**
   * A blank amendment user falls back to the session's user name. The amend message itself falls
   * back to the session's user id.
   */
  private String getUserName(OrderAmendment orderAmendment) {
    String userName = orderAmendment.getUser();
    if(userName == null || userName.trim().length() == 0) {
      userName = session.getUserName();
    }
    return userName;
  }

  /**
   * Builds the amend message. Fields left unset in the amendment, shown as -1 for numbers or null
   * for objects, are filled from the current order info. The new lots and prices are also written
   * into the order's own algo values. Before returning, the order's info is replaced with a
   * PendingOrderInfo, so the order shows as pending before the caller sends the message.
   */
  private ApiAmendOrder createApiAmendOrder(Order order, OrderAmendment amendment, OrderInfo oi, JOrder jOrder)
    throws OrderException {
    ApiAmendOrder amend = new ApiAmendOrder();
    // A non-null amendment account moves the order to that account, and the margin below is worked
    // out against it.
    TraderAccount account = amendment.getTraderAccount() == null ? oi.getTraderAccount() : amendment.getTraderAccount();
    // location can be overriden
    String senderLoc = amendment.getSenderLocationID();
    if(senderLoc == null) {
      senderLoc = session.getSenderLocationID();
    }
    // The APIM falls back only to the session, so unlike new orders it can stay null here.
    Apim ap = amendment.getApim();
    if(ap == null) {
      // use default
      ap = session.getAPIM();
    }
    String userName = amendment.getUser();
    if(userName == null || userName.trim().length() == 0) {
      userName = session.getUserID();
    }
    amend.setMandatoryField(oi.getPATSId(),
                            oi.getExchangeOrderId(),
                            userName,
                            account.getName(),
                            senderLoc,
                            ap);
    amend.setNGHandler(order.getTradable().getNGHandler());
    amend.setClientOrderId(amendment.getClientOrderId());

    // update time_in_force
    amend.setTimeInForce(amendment.getTimeInForce());

    if(amendment.getApim() != null) {
      amend.setApim(String.valueOf(amendment.getApim().getCode()));
    }
    amend.setApimUser(amendment.getAutomatedPriceInjectionModelUser());
    AbstractPriceFormat pf = (AbstractPriceFormat) order.getTradable().getPriceFormat();
    Price price1 = (Price) amendment.getPrice(); // amendment Price
    int lots = order.getOrderInfo().getLots(); // old lots
    if(amendment.getLots() != -1) {
      lots = amendment.getLots(); // amendment lots
    }
    // For algo types, the LOTS tagged value in the order's algo list takes the new lot count,
    // whether amended or kept.
    if(oi.getOrderType().isAlgo()) {
      copyAlgoFields(oi, lots, AlgoTag.PatsField.LOTS_FIELD);
    }
    if(price1 == null) {
      price1 = order.getOrderInfo().getPrice(); // use old price
    }
    if(price1 != null) {
      amend.setPrice(pf.formatAPIPrice(price1));
    }

    if((price1 != null) && (oi.getOrderType().isAlgo())) {
      copyAlgoFields(oi, price1, AlgoTag.PatsField.PRICE1_FIELD);
    }

    Price price2 = (Price) amendment.getPrice2();
    // Use old price2 if none specified in amendment
    if(price2 == null) {
      price2 = (Price) order.getOrderInfo().getPrice2();
    }
    if(price2 != null) {
      amend.setPrice2(pf.formatAPIPrice(price2));
    }
    // Price2 is copied into the algo list for algo types and also for order type 202.
    if(price2 != null && (oi.getOrderType().isAlgo() ||
        oi.getOrderType().getOrderTypeId() == 202)) {
      copyAlgoFields(oi, price2, AlgoTag.PatsField.PRICE2_FIELD);
    }
    OrderType orderType = order.getOrderInfo().getOrderType();
    // Broker-intervention orders send no order type. Others send the amended type, or keep their
    // current one.
    if(orderType != null && !orderType.isBrokerIntervention()) {
      OrderType ot = amendment.getOrderType();
      if(ot == null) {
        ot = orderType;
      }
      amend.setOrderType(ot.getOrderType());
      amend.setOrderTypeId(ot.getOrderTypeId());
    }
    // Without new lots, a completed order is sent its filled lots and a live order its current
    // lots.
    if(amendment.getLots() != -1) {
      amend.setTargetLots(amendment.getLots());
    } else {
      if(order.getOrderInfo().isCompleted()) {
        amend.setTargetLots(order.getOrderInfo().getFilledLots());
      } else {
        amend.setTargetLots(order.getOrderInfo().getLots());
      }
    }
    // In order state 6 the target lots are replaced. Order type 3 on an exchange with the EUREX
    // behaviour sends 0. Others send the filled lots.
    if(oi.getOrderState() == 6) {
      if(order.getTradable().getExchange().getExchangeBehaviour().equals(Exchange.ExchangeBehaviour.EUREX) &&
          order.getOrderType().getOrderTypeId() == 3) {
        amend.setTargetLots(0);
      } else {
        amend.setTargetLots(oi.getFilledLots());
      }
    }
    if(amendment.getOpenClose() != -1) {
      String openCloseSpecHedge = getOpenCloseSpecHege(amendment.getOpenClose());
      amend.setOpenClose(openCloseSpecHedge);
    } else {
      String openCloseSpecHedge = getOpenCloseSpecHege(order.getOrderInfo().getOpenClose());
      amend.setOpenClose(openCloseSpecHedge);
    }
    int signedLots = 0;
    // deal with moved orders. This would be if an account
    // is specified, but is not the same as the old account
    if(amendment.getTraderAccount() != null &&
        amendment.getTraderAccount() != oi.getTraderAccount()) {
      if(amendment.getLots() == -1) {
        signedLots = oi.getLots();
      } else {
        signedLots = amendment.getLots();
      }
    } else {
      // otherwise only an increase in volume is checked
      if(amendment.getLots() > oi.getLots()) {
        signedLots = amendment.getLots() - oi.getLots();
      }
    }
    if(order.getBuySell() == BuySell.SELL) {
      signedLots = -signedLots;
    }
    if(!oi.isInactive()) {
      setMargin(amend, order.getTradable(), (JTraderAccount) account, signedLots);
    }
    setPriceStringsToMessage(amend, order.getTradable(), (JTraderAccount) account);
    // The reference and big reference are always sent, taken from the amendment or else from the
    // current order.
    if(amendment.getReference() != null) {
      amend.setReference(amendment.getReference());
    } else {
      amend.setReference(order.getOrderInfo().getReference());
    }
    if(amendment.getBigReference() != null) {
      amend.setBigReference(amendment.getBigReference());
    } else {
      amend.setBigReference(order.getOrderInfo().getBigReference());
    }
    // Priority and trigger time fall back to the order's current values, and are sent only when
    // one of them is set.
    if(order.getOrderType().isRealSynthetic()) {
      int prio = amendment.getSyomsPriority();
      if(prio == -1) {
        prio = order.getOrderInfo().getSyomsPriority();
      }
      if(prio != -1) {
        amend.setSyomsPriority(prio);
      }
      Date triggerTime = amendment.getSyomsTriggerTime();
      if(triggerTime == null) {
        triggerTime = order.getOrderInfo().getSyomsTriggerTime();
      }
      if(triggerTime != null) {
        amend.setSyomsTriggerTime(triggerTime);
      }
    }
    // Icebergs always resend their clip bounds. For FAS, the amended main and hidden volumes or
    // the current maximum and minimum are used. A fixed iceberg with a new clip size uses it for
    // both bounds. Any other case keeps the current random bounds.
    if(order.getOrderInfo().getIcebergAttributes() != null) {
      IcebergAttributes iceberg = order.getOrderInfo().getIcebergAttributes();
      amend.setRandomizedIceberg(!iceberg.getIsFixedClipSize());
      if(iceberg.isLimitFAS()) {
        if(amendment.getMainVolume() != -1) {
          amend.setMaxClipSize(amendment.getMainVolume());
        } else {
          amend.setMaxClipSize(iceberg.getMaximumRandomClipSize());
        }
        if(amendment.getHiddenVolume() != -1) {
          amend.setMinClipSize(amendment.getHiddenVolume());
        } else {
          amend.setMinClipSize(iceberg.getMinimumRandomClipSize());
        }
      } else {
        if(iceberg.getIsFixedClipSize() && amendment.getClipSize() != -1) {
          amend.setMaxClipSize(amendment.getClipSize());
          amend.setMinClipSize(amendment.getClipSize());
        } else {
          amend.setMaxClipSize(iceberg.getMaximumRandomClipSize());
          amend.setMinClipSize(iceberg.getMinimumRandomClipSize());
        }
      }
    }
    List<ExtraOrderField> brokerDesk = amendment.getExtraOrderFields();
    if(brokerDesk == null) {
      brokerDesk = order.getOrderInfo().getExtraOrderFields();
    }
    // The amendment's extra fields are replaced for a moment by the chosen list so its getters
    // read from it. The original list is restored straight after, so the caller's amendment is
    // left as it was.
    if(brokerDesk != null) {
      // setting extra fields on the api amend order if they are populated else 
      // getting the extra fields from the old order info and
      // setting it on the Amendment
      List<ExtraOrderField> tempExtraOrderFields = amendment.getExtraOrderFields();
      amendment.setExtraOrderFields(brokerDesk);
      amend.setExchangeField(amendment.getExchangeAccountClass());
      amend.setBackOfficeID(amendment.getBackOfficeID());
      amend.setBadgeNumber(amendment.getBadgeNumber());
      amendment.setExtraOrderFields(tempExtraOrderFields);
    }
    if(orderValidator != null) {
      String result = orderValidator.validateAmendRequest(order, oi, amendment);
      if(result != null) {
        throw new OrderException(result);
      }
    }
    // Merges algo values by tag. Each original value is replaced by an amended value with the same
    // tag, and the last match wins. Amended tags the original lacks are dropped. Failures are
    // logged and the amendment is sent without an algo string.
    Collection<AlgoValue> originalAlgoValues = order.getOrderInfo().getAlgoValues();
    if(originalAlgoValues != null) {
      Collection<AlgoValue> amendedAlgoValues = amendment.getAlgoValues();
      Collection<AlgoValue> combinedAlgoValues = new ArrayList<AlgoValue>();
      for(AlgoValue original: originalAlgoValues) {
        AlgoValue algo = original;
        for(AlgoValue amended: amendedAlgoValues) {
          if(original.getTag().getTag().equals(amended.getTag().getTag())) {
            algo = amended;
          }
        }
        combinedAlgoValues.add(algo);
      }
      try {
        addAlgoValues(combinedAlgoValues, order.getOrderType(), amend);
      } catch (AlgoException e) {
        logger.error("Error adding algo values to order amendment.");
      }
    } else if(order.getOrderType().getOrderTypeId() == 202) {
      try {
        addAlgoValues(amendment.getAlgoValues(), order.getOrderType(), amend);
      } catch (AlgoException e) {
        logger.error("Error adding algo values to order amendment.");
      }
    }
    String targetUser = amendment.getUser();
    if(targetUser != null) {
      amend.setTargetUser(targetUser);
    }
    // Extended amendments replace fields set above. Strings are copied only when non-null, and the
    // three account fields only when also non-empty.
    if(amendment instanceof ExtendedOrderAmendment) {
      ExtendedOrderAmendment eoa = (ExtendedOrderAmendment) amendment;
      if(eoa.getBigReference() != null) {
        amend.setBigReference(eoa.getBigReference());
      }
      if(eoa.getRawPrice() != null) {
        amend.setRawPrice(eoa.getRawPrice());
      }
      if(eoa.getRawPrice2() != null) {
        amend.setRawPrice2(eoa.getRawPrice2());
      }
      if(eoa.getExecutionID() != null) {
        amend.setExecutionID(eoa.getExecutionID());
      }
      if(eoa.getClientID() != null) {
        amend.setClientID(eoa.getClientID());
      }
      if(eoa.getEsaRef() != null) {
        amend.setAssociatedRFQId(eoa.getEsaRef());
      }
      if(eoa.getParentID() != null) {
        amend.setParentOrderID(eoa.getParentID());
      }
      if(pf != null) {
        if(eoa.getIcsNearLegPrice() != null) {
          amend.setIcsNearLegPrice(pf.formatAPIPrice(eoa.getIcsNearLegPrice()));
        }
        if(eoa.getIcsFarLegPrice() != null) {
          amend.setIcsFarLegPrice(pf.formatAPIPrice(eoa.getIcsFarLegPrice()));
        }
        if(eoa.getYdspAudit() != null) {
          amend.setYdspAudit(pf.formatAPIPrice(eoa.getYdspAudit()));
        }
      }
      String exAccCls = eoa.getExchangeAccountClass();
      if((exAccCls != null) && !exAccCls.isEmpty()) {
        amend.setExchangeField(exAccCls);
      }
      String bofId = eoa.getBackOfficeID();
      if((bofId != null) && !bofId.isEmpty()) {
        amend.setBackOfficeID(bofId);
      }
      String badgeNum = eoa.getBadgeNumber();
      if((badgeNum != null) && !badgeNum.isEmpty()) {
        amend.setBadgeNumber(badgeNum);
      }
    }

    Date orderGtd = oi.getGTD();
    Date amendGtd = amendment.getGoodTillDate();
    OrderType amendOrderType = amendment.getOrderType();
    // A good-till date is sent only when the amendment names an order type that needs dates. The
    // amendment's date is preferred, then the order's. Having neither is an error.
    if(amendOrderType != null && amendOrderType.getNumDatesReqd() > 0) {
      if(amendGtd != null) {
        amend.setGoodTillDate(amendGtd);
      } else if(orderGtd != null) {
        amend.setGoodTillDate(orderGtd);
      } else {
        throw new OrderException(api_bundle.getString("ErrorGTDMissing"));
      }
    }
    OrderInfo newoi = new PendingOrderInfo(oi, amendment);
    jOrder.setOrderInfo(newoi);
    // The algo parameters follow the topmost parent, in the same way as for new orders.
    Order parentOrder = order.getParentOrder();

    if(parentOrder != null) {
      while(parentOrder.getParentOrder() != null) {
        parentOrder = parentOrder.getParentOrder();
      }
    }
    if(OrderType.isAPIAlgoOrder(parentOrder)) {
      int orderTypeId = parentOrder.getOrderType().getOrderTypeId();
      OrderType childOrderType = order.getOrderType();
      if(childOrderType.isRealSynthetic()) {
        amend.setAPIAlgoOrderParams(null);
      } else {
        amend.setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(orderTypeId));
      }
    }
    return amend;
  }

  /**
   * Maps the numeric open/close code to the letter sent in messages. For example 1 gives "C" and 7
   * gives "Y". Codes 0 and 2, and any unknown code, give "O".
   */
  private String getOpenCloseSpecHege(int openCloseSpecHedge) {
    switch(openCloseSpecHedge) {
    case 1:
      return "C";
    case 3:
      return "D";
    case 4:
      return "E";
    case 5:
      return "F";
    case 6:
      return "G";
    case 7:
      return "Y";
    default:
      return "O";
    }
  }

  /**
   * Replaces every algo value whose tag maps to the given field with a new value holding o, at the
   * same list index. The order info's list changes in place. Broker-intervention orders are left
   * alone.
   */
  private void copyAlgoFields(OrderInfo orderInfo, Object o, AlgoTag.PatsField field) {
    if(!orderInfo.getOrderType().isBrokerIntervention()) {
      List<AlgoValue> algos = orderInfo.getAlgoValues();
      for(int i = 0; i < algos.size(); i++) {
        AlgoValue a = algos.get(i);
        AlgoTag tag = a.getTag();
        AlgoTag.PatsField patsField = tag.getPatsField();
        if((patsField != null) && (patsField == field)) {
          AlgoValue newValue = new AlgoValue(tag, o);
          int index = algos.indexOf(a) == -1 ? 0 : algos.indexOf(a);
          algos.remove(a);
          algos.add(index, newValue);
        }
      }
    }
  }

  /**
   * Amends each order in turn. The first failure stops the rest, and earlier amendments stay sent.
   */
  public void amend(List<Order> orders, OrderAmendment amendment) throws OrderException {
    for(Object o: orders) {
      amend((Order) o, amendment);
    }
  }

  /**
   * Activates a locally inactive JOrder by sending it as a new order under its existing id. The
   * stored specification's inactive flag is cleared first so the new message is built as active. A
   * child order copies the batch id and batch type of its topmost ancestor. This path sends
   * directly and does not run the validator.
   */
  private Order localActivate(JOrder jOrder) throws OrderException {
    OrderInfo oi = jOrder.getOrderInfo();
    if(oi instanceof QueuedOrderInfo) {
      QueuedOrderInfo qoi = (QueuedOrderInfo) oi;
      OrderSpecification spec = qoi.getOrderSpecification();
      spec.setInactive(false);
      ApiNewOrder orderContinuation = createNewOrderObject(spec, qoi.getPATSId());
      addAlgoValues(spec, orderContinuation);
      QueuedOrderInfo newQoi = new QueuedOrderInfo(spec, orderContinuation.getOrderId());
      Order ancestor = jOrder;
      while(ancestor.getParentOrder() != null) {
        ancestor = ancestor.getParentOrder();
      }
      if(ancestor != jOrder) {
        orderContinuation.setBatchId(getBatchId(ancestor));
        orderContinuation.setBatchType(getBatchType(ancestor.getOrderType()));
      }
      jOrder.update(newQoi, jOrder.getTradable());
      sendOrderMessage(orderContinuation);
    }
    return jOrder;
  }

  /**
   * A completed order cannot change activity. Activating an already active order, or deactivating
   * an inactive one, does nothing. Deactivation goes remote only when feature 16 is supported and
   * the order is not a broker-intervention child.
   */
  public Order setOrderActive(Order order, boolean active) throws OrderException {
    OrderInfo oi = order.getOrderInfo();
    if(oi.isCompleted()) {
      throw new OrderException(api_bundle.getString("ErrorActiveComplete"));
    }
    if(oi.isInactive() && active) {
      if(oi.isRemoteInactive()) {
        activateOrder(order);
      } else if(oi.isLocalInactive()) {
        localActivate((JOrder) order);
      }
    }
    if(!active && !oi.isInactive()) {
      if(session.isFeatureSupported(16) && 
         !isBrokerInterventionChildOrder(order)) {
        deactivateOrder(order, null);
      } else {
        localDeactivate(order);
      }
    }
    return order;
  }

  /**
   * Deactivates on the client by cancelling the order and placing a new inactive order for the
   * unfilled lots. For example, 10 lots with 3 filled become an inactive order for 7. Orders in
   * state 10 queue the deactivation, and pending orders are left as they are.
   */
  private Order localDeactivate(Order order) throws OrderException {
    JOrder jOrder = (JOrder) order;
    if(order.getOrderInfo().isInactive()) {
      return order;
    }
    if(jOrder.getOrderInfo().getOrderState() == 10) {
      // has been sent off, so will complete in time
      jOrder.queueDeactivation();
      return order; // deactivate when complete
    } else if(jOrder.getOrderInfo().isPending()) {
      return order; // we will get something else soon, so wait
    }
    OrderSpecification o;
    OrderInfo oi = order.getOrderInfo();
    // The cancel is sent before the replacement is built. The replacement goes through placeOrder
    // with its full login and permission checks, so it can fail after the cancel has gone out.
    cancel(order);
    if(oi.getIcebergAttributes() != null) {
      IcebergAttributes attributes = oi.getIcebergAttributes();
      if(attributes.getIsFixedClipSize()) {
        o = new IcebergOrderSpecification(jOrder.getBuySell(),
                                          jOrder.getTradable(),
                                          oi.getTraderAccount(),
                                          oi.getOrderType(),
                                          oi.getPrice(),
                                          oi.getPrice2(),
                                          oi.getLots() - oi.getFilledLots(),
                                          true,
                                          oi.getOpenClose(),
                                          oi.getGTD(),
                                          oi.getReference(),
                                          attributes.getFixedClipSize());
      } else {
        o = new IcebergOrderSpecification(jOrder.getBuySell(),
                                          jOrder.getTradable(),
                                          oi.getTraderAccount(),
                                          oi.getOrderType(),
                                          oi.getPrice(),
                                          oi.getPrice2(),
                                          oi.getLots() - oi.getFilledLots(),
                                          true,
                                          oi.getOpenClose(),
                                          oi.getGTD(),
                                          oi.getReference(),
                                          attributes.getMinimumRandomClipSize(),
                                          attributes.getMaximumRandomClipSize());
      }
    } else if(jOrder.getParentOrder() != null && jOrder.getParentOrder().getOrderType().isBrokerIntervention()) {
      // Broker-intervention children are rebuilt as children of the same parent and flagged
      // inactive through the setter.
      o = new ChildOrderSpecification(jOrder.getParentOrder(),
                                      jOrder.getBuySell(),
                                      jOrder.getTradable(),
                                      oi.getTraderAccount(),
                                      oi.getOrderType(),
                                      oi.getPrice(),
                                      oi.getPrice2(),
                                      oi.getLots() - oi.getFilledLots(),
                                      oi.getOpenClose(),
                                      oi.getGTD(),
                                      oi.getReference());
      o.setInactive(true);
    } else {
      o = new OrderSpecification(jOrder.getBuySell(),
                                 jOrder.getTradable(),
                                 oi.getTraderAccount(),
                                 oi.getOrderType(),
                                 oi.getPrice(),
                                 oi.getPrice2(),
                                 oi.getLots() - oi.getFilledLots(),
                                 true,
                                 oi.getOpenClose(),
                                 oi.getGTD(),
                                 oi.getReference());
    }
    return placeOrder(o);
  }

  /**
   * Sends the deactivate message with the order's id and the session's user id. It carries no
   * margin or prices.
   */
  private Order remoteDeactivate(Order order) {
    APIDeactivateOrder activateOrder = new APIDeactivateOrder();
    activateOrder.setOrderId(order.getOrderInfo().getPATSId());
    activateOrder.setUserName(session.getUserID());
    sendOrderMessage(activateOrder);
    return order;
  }

  /**
   * Every order message sent here is stamped with the session's risk session id first.
   */
  private void sendOrderMessage(AbstractStasObject orderObj) {
    orderObj.setRiskSessionId(session.getRiskSessionId());
    session.sendMessage(orderObj);
  }

  /**
   * Remote deactivation is used for non-broker-intervention orders when asked for explicitly, or
   * when no type is given and feature 16 is supported. Every other case, including a
   * broker-intervention child, is deactivated locally.
   */
  public Order deactivateOrder(Order order, InactiveType type) throws OrderException {
    if(!order.getOrderInfo().getTraderAccount().isTradable()) {
      throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"));
    }
    if(!isBrokerInterventionChildOrder(order) && 
       (type == InactiveType.REMOTE_INACTIVE || 
        (type == null && session.isFeatureSupported(16)))) 
    {
      return remoteDeactivate(order);
    } 
    return localDeactivate(order);
  }

  /**
   * A broker-intervention parent can be activated when any child can. Other orders can when their
   * info allows it or they are remote-inactive.
   */
  public boolean canActivateOrder(Order order) {
    boolean canActivateOrder = false;
    if(order.getOrderType().isBrokerIntervention()) {
      canActivateOrder = canActivateBI(order);
    } else if(order.getOrderInfo().canActivate() || order.getOrderInfo().isRemoteInactive()) {
      canActivateOrder = true;
    }
    return canActivateOrder;
  }

  /**
   * A child of an OCO order cannot be deactivated on its own unless that parent is also a
   * broker-intervention order.
   */
  public boolean canDeactivateOrder(Order order) {
    boolean canDeactivateOrder = false;
    if(order.getOrderType().isBrokerIntervention()) {
      canDeactivateOrder = canDeactivateBI(order);
    } else if(order.getOrderInfo().canDeactivate(null) && 
       (order.getParentOrder() == null || (!order.getParentOrder().getOrderType().isOCO()) ||
        order.getParentOrder().getOrderType().isBrokerIntervention())) {
      canDeactivateOrder = true;
    }
    return canDeactivateOrder;
  }

  /**
   * True as soon as one child can be activated. A parent without children gives false.
   */
  private boolean canActivateBI(Order biOrder) {
    boolean canActivateBI = false;
    if(biOrder.getSubObjects() != null) {
      for(Order o: biOrder.getSubObjects()) {
        if(o.getOrderInfo().canActivate()) {
          canActivateBI = true;
          break;
        }
      }
    }
    return canActivateBI;
  }

  /**
   * True as soon as one child can be deactivated. A parent without children gives false.
   */
  private boolean canDeactivateBI(Order biOrder) {
    boolean canDeactivateBI = false;
    if(biOrder.getSubObjects() != null) {
      for(Order o: biOrder.getSubObjects()) {
        if(o.getOrderInfo().canDeactivate(null)) {
          canDeactivateBI = true;
          break;
        }
      }
    }
    return canDeactivateBI;
  }

  private boolean isBrokerInterventionChildOrder(Order order) {
    boolean isBrokerIntervention = false;
    if(order != null && order.getParentOrder() != null && 
       order.getParentOrder().getOrderType() != null && 
       order.getParentOrder().getOrderType().isBrokerIntervention()) 
    {
      isBrokerIntervention = true;
    }
    return isBrokerIntervention;
  }

  private boolean isBrokerInterventionOrderSpec(OrderSpecification orderSpecification) {
    boolean isBrokerInterventionOrderSpec = false;
    if((orderSpecification instanceof ChildOrderSpecification) && 
       ((ChildOrderSpecification) orderSpecification).getParentOrder() != null && 
       ((ChildOrderSpecification) orderSpecification).getParentOrder().getOrderType().isBrokerIntervention()) 
    {
      isBrokerInterventionOrderSpec = true;
    }
    return isBrokerInterventionOrderSpec;
  }

  /**
   * Needs a connected session and a tradable account. A broker-intervention parent has its locally
   * inactive children placed together, as active specifications, through a new
   * AlgoBrokerInterventionManager. Their inactive flags are cleared afterwards. A single
   * broker-intervention child is placed in the same way through its parent. Other orders are
   * activated remotely or locally according to their inactive kind.
   */
  public Order activateOrder(Order order) throws OrderException {
    if(!session.isConnected()) {
      throw new OrderException(api_bundle.getString("HOST_NOT_CONNECTED"));
    }
    if(!order.getOrderInfo().getTraderAccount().isTradable()) {
      throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"));
    }
    if((order.getOrderType() != null) && (order.getOrderType().isBrokerIntervention()) &&
       (order.getSubObjects() != null) && (order.getSubObjects().size() > 0))
    {
      List<OrderSpecification> specifications = new ArrayList<OrderSpecification>();
      for(Order co: order.getSubObjects()) {
        if(co.getOrderInfo().isLocalInactive()) {
          // The specification uses the child's full lot count, not the unfilled remainder.
          OrderSpecification spec = 
            new OrderSpecification(co.getBuySell(),
                                   co.getTradable(),
                                   co.getOrderInfo().getTraderAccount(),
                                   co.getOrderType(),
                                   co.getOrderInfo().getPrice(),
                                   co.getOrderInfo().getPrice2(),
                                   co.getOrderInfo().getLots(),
                                   false,
                                   co.getOrderInfo().getOpenClose(),
                                   co.getOrderInfo().getGTD(),
                                   co.getOrderInfo().getReference());
          specifications.add(spec);
        }
      }
      AlgoBrokerInterventionManager bim = new AlgoBrokerInterventionManager(session);
      bim.placePart(order, specifications);
      for(Order co: order.getSubObjects()) {
        if(co.getOrderInfo().isLocalInactive() && co instanceof JOrder) {
          ((JOrder) co).setOrderInactive(false);
        }
      }
      return order;
    } else if(isBrokerInterventionChildOrder(order)) {
      List<OrderSpecification> specifications = new ArrayList<OrderSpecification>();
      OrderSpecification spec = 
        new OrderSpecification(order.getBuySell(),
                               order.getTradable(),
                               order.getOrderInfo().getTraderAccount(),
                               order.getOrderType(),
                               order.getOrderInfo().getPrice(),
                               order.getOrderInfo().getPrice2(),
                               order.getOrderInfo().getLots(),
                               false,
                               order.getOrderInfo().getOpenClose(),
                               order.getOrderInfo().getGTD(),
                               order.getOrderInfo().getReference());
      specifications.add(spec);
      AlgoBrokerInterventionManager bim = new AlgoBrokerInterventionManager(session);
      bim.placePart(order.getParentOrder(), specifications);
      if(order instanceof JOrder) {
        ((JOrder) order).setOrderInactive(false);              
      }
      return order;
    } else if(order.getOrderInfo().isRemoteInactive()) {
      return remoteActivate(order);
    } else if(order.getOrderInfo().isLocalInactive() && order instanceof JOrder) {
      return localActivate((JOrder) order);
    } 
    throw new OrderException(api_bundle.getString("ErrorCannotActivateOrder"));
  }

  /**
   * Margin is worked out on the full lot count as a positive figure, so any option premium is
   * priced as a buy whatever the order's side.
   */
  private Order remoteActivate(Order order) throws OrderException {
    APIActivateOrder activateOrder = new APIActivateOrder();
    activateOrder.setOrderId(order.getOrderInfo().getPATSId());
    activateOrder.setUserName(session.getUserID());
    int lots = order.getOrderInfo().getLots();
    setMargin(activateOrder, 
              order.getTradable(), 
              (JTraderAccount) order.getOrderInfo().getTraderAccount(), 
              lots);
    setPriceStringsToMessage(activateOrder, 
                             order.getTradable(), 
                             (JTraderAccount) order.getOrderInfo().getTraderAccount());
    sendOrderMessage(activateOrder);
    return order;
  }

  /**
   * Builds a "tag=value|" string with a fixed set of tags, each pair ending in "|". Sequences 5
   * and 6, code X and key K give "1003=5|1042=6|880=X|654=K|".
   */
  private String getAssetAllocationString(AssetAllocationInfo info) {
    StringBuffer sb = new StringBuffer();
    sb.append("1003");
    sb.append("=");
    sb.append(info.getITMSequence());
    sb.append("|");
    sb.append("1042");
    sb.append("=");
    sb.append(info.getMatchingITMSequence());
    sb.append("|");
    sb.append("880");
    sb.append("=");
    sb.append(info.getMatchingCode());
    sb.append("|");
    sb.append("654");
    sb.append("=");
    sb.append(info.getComponentLegKey());
    sb.append("|");
    return sb.toString();
  }

  /**
   * Only JOrder keeps a checked flag. Other orders are ignored without error.
   */
  public void checkOrder(Order order, boolean checked) throws OrderException {
    if(order instanceof JOrder) {
      ((JOrder) order).setChecked(checked);
    }
  }

  /**
   * Picks the source list. With tradable, account and price all given, it uses the orders at that
   * price in the account's position, and gives an empty result when there is no entry. With all
   * four arguments null it uses the no-argument form. Otherwise it uses the working orders. Any
   * null filter matches everything. Account and tradable are compared by identity and price by
   * equals.
   */
  public ArrayList getOrdersToCancel(BuySell side,
                                     Tradable tradable,
                                     Price price,
                                     TraderAccount account) {
    ArrayList<Order> result = new ArrayList<Order>();
    ListModel orders = null;
    if(tradable != null && account != null && price != null) {
      if(tradable.getTraderPosition(account).getOrderPositionEntry(price) != null) {
        orders = tradable.getTraderPosition(account).getOrderPositionEntry(price).getOrders();
      }
    } else if(price == null && tradable == null && account == null && side == null) {
      return getOrdersToCancel();
    } else {
      orders = workingOrders;
    }
    if(orders != null) {
      for(int i = 0; i < orders.getSize(); i++) { // iterate through orders
        Order order = (Order) orders.getElementAt(i);
        if(order.getOrderInfo().canCancel()) { // is cancellable
          if((side == null || order.getBuySell() == side) && // not specified or same
             (account == null || order.getOrderInfo().getTraderAccount() == account) && // not specified or same
             (tradable == null || order.getTradable() == tradable) && // not specified or same
             (price == null || (order.getOrderInfo().getPrice() != null && // null or same price
                                price.equals(order.getOrderInfo().getPrice())))) {
            result.add(order);
          }
        } // if cancellable
        // Sub-orders of a PrismOrder are checked against the same filters even when the parent
        // itself cannot be cancelled.
        if(order instanceof PrismOrder) {
          for(Object o: order.getSubObjects()) {
            Order subOrder = (Order) o;
            if(subOrder.getOrderInfo().canCancel()) {
              if((side == null || subOrder.getBuySell() == side) &&
                 (account == null || subOrder.getOrderInfo().getTraderAccount() == account) &&
                 (tradable == null || subOrder.getTradable() == tradable) &&
                 (price == null || (subOrder.getOrderInfo().getPrice() != null &&
                                    price.equals(subOrder.getOrderInfo().getPrice())))) {
                result.add(subOrder);
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns top-level working orders that can be cancelled, without looking into their sub-orders.
   */
  public ArrayList getOrdersToCancel() {
    ArrayList<Order> result = new ArrayList<Order>();
    for(int i = 0; i < workingOrders.getSize(); i++) {
      Order order = (Order) workingOrders.getElementAt(i);
      if(order.getOrderInfo().canCancel()) {
        result.add(order);
      }
    }
    return result;
  }

  /**
   * Cancelling any part of an OCO cancels the whole OCO wrapper. That path does not use the user
   * name.
   */
  public void cancel(Order order, String userName) throws OrderException {
    Order parentOrder = order.getParentOrder(); 
    if(order instanceof OCOOrder || 
       (parentOrder != null && parentOrder instanceof OCOOrder)) {
      if(parentOrder != null && parentOrder instanceof OCOOrder) {
        ((OCOOrder) parentOrder).cancel();
      } else {
        ((OCOOrder) order).cancel();
      }
    } else {
      cancel(order, false, null, userName);
    }
  }

  @Override
  public void cancel(Order order) throws OrderException {
    cancel(order, session.getUserID());
  }

  /**
   * Broker-intervention children can be cancelled on view-only accounts. Other orders need a
   * tradable account. The cancellation is logged after these checks. A synthetic manager, when
   * registered for the type, takes the cancel before the order's own class is considered.
   */
  public void cancel(Order order, boolean ignoreDelegates, OrderAmendment orderAmendment, String userName)
    throws OrderException {
    if(!session.isLoggedIn()) {
      throw new OrderException(api_bundle.getString("ErrorNotConnectedCancel"));
    }
    OrderInfo oInfo = order.getOrderInfo();
    // broker intervention child orders may be cancelled on view only accounts
    if(!isBrokerInterventionChildOrder(order) && oInfo != null 
        && !oInfo.getTraderAccount().isTradable()) {
      throw new OrderException(api_bundle.getString("ErrorViewOnlyTrader"),
                               OrderException.Type.VIEW_ONLY_TRADER);
    }
    logCancellation(order, ignoreDelegates);
    SyntheticOrderManager som = isHandledClientSide(order.getOrderType());
    if(ignoreDelegates || !(order.getParentOrder() instanceof OrderDelegate)) {
      if(som != null) {
        // if a synthetic order takes care of cancellations, use that
        som.cancel(order);
      } else if(order instanceof JOrder) {
        cancelJOrder((JOrder) order, orderAmendment, userName);
      } else if(order instanceof JBatchOrder) {
        ((JBatchOrder) order).cancel(this);
      } else if(order instanceof OCOOrder) {
        ((OCOOrder) order).cancel();
      } else {
        throw new OrderException(api_bundle.getString("ErrorCannotCancelType"));
      }
    } else {
      // let the delegate handle the cancellation
      OrderDelegate od = (OrderDelegate) order.getParentOrder();
      od.cancel(order);
    }
  }

  public void cancel(Order order, boolean ignoreDelegates) throws OrderException {
    cancel(order, ignoreDelegates, null, session.getUserID());
  }

  // converts the JOrder into ApiCancel
  void cancelJOrder(JOrder order) throws OrderException {
    cancelJOrder(order, null, session.getUserID());
  }

  /**
   * A locally inactive order is cancelled on the client with no message, converting its info to a
   * QueuedOrderInfo first if needed. An order that must queue shows cancel-pending and waits. Any
   * other order gets a cancel message, whose user falls back to the session's user id.
   */
  protected void cancelJOrder(JOrder order, OrderAmendment orderAmendment, String userName)
    throws OrderException {
    OrderInfo oi = order.getOrderInfo();
    if(oi.isLocalInactive()) { // get rid of queued orders
      if(!(oi instanceof QueuedOrderInfo)) {
        oi = new QueuedOrderInfo(oi, order, true, oi.getPATSId());
      }
      QueuedOrderInfo qoi = (QueuedOrderInfo) oi;
      order.setOrderInfo(qoi.cancel());
      return;
    }
    if(order.doesCancellationRequireQueuing()) {
      QueuedOrderInfo qoi = new QueuedOrderInfo(oi, order, false, oi.getPATSId());
      qoi.setOrderStateToCancelPending();
      order.setOrderInfo(qoi);
      order.queueCancellation();
      return;
    }
    if(oi.isLocalInactive() && oi instanceof PendingOrderInfo) {
      PendingOrderInfo poi = (PendingOrderInfo) oi;
      order.setOrderInfo(poi.cancel());
    }
    // set pending first to avoid other actions
    order.setOrderInfo(new PendingOrderInfo(oi));
    ApiCancelOrder cancel = new ApiCancelOrder();
    if(userName == null || userName.trim().length() == 0) {
      userName = session.getUserID();
    }
    cancel.setMandatoryField(order.getOrderInfo().getPATSId(),
                             userName);
    cancel.setNGHandler(order.getTradable().getNGHandler());
    // An amendment that became a cancel, because its lots were zero, passes on its client order
    // id, APIM and non-empty APIM user.
    if(orderAmendment != null) {
      cancel.setClientOrderId(orderAmendment.getClientOrderId());
      Apim apim = orderAmendment.getApim();
      if(apim != null) {
        cancel.setApim(String.valueOf(orderAmendment.getApim().getCode()));
      }
      String apimUser = orderAmendment.getAutomatedPriceInjectionModelUser();
      if((apimUser != null) && (apimUser.length() > 0)) {
        cancel.setApimUser(apimUser);
      }
    }
    setPriceStringsToMessage(
                             cancel,
                             order.getTradable(),
                             (JTraderAccount) oi.getTraderAccount());
    // counter stats
    orderStats.updateStats(new Pair(order.getTradable().getExchange(), 
                                    order.getOrderInfo().getTraderAccount()),
                           OrderStats.CounterType.CANCEL_COUNTER,
                           1);
    // The algo parameters follow the topmost parent, as for new orders and amendments.
    Order parentOrder = order.getParentOrder();

    if(parentOrder != null) {
      while(parentOrder.getParentOrder() != null) {
        parentOrder = parentOrder.getParentOrder();
      }
    }
    if(OrderType.isAPIAlgoOrder(parentOrder)) {
      int orderTypeId = parentOrder.getOrderType().getOrderTypeId();
      OrderType childOrderType = order.getOrderType();
      if(childOrderType.isRealSynthetic()) {
        cancel.setAPIAlgoOrderParams(null);
      } else {
        cancel.setAPIAlgoOrderParams(StasOrderInfo.StasOrderType.getStasOrderType(orderTypeId));
      }
    }
    sendOrderMessage(cancel);
  }

  /**
   * Items that are not orders are skipped. The first failure stops the rest.
   */
  public void cancel(List<Order> list, boolean ignoreDelegates)
    throws OrderException {
    for(Object o: list) {
      if(o instanceof Order) {
        cancel((Order) o, ignoreDelegates);
      }
    }
  }

  /**
   * Synthetic and OCO orders are cancelled first. With disconnect mode 0, every working order is
   * then cancelled from a copy taken under the lock. The lists are updated later on the event
   * thread, so the copy can still hold orders cancelled in the first two steps.
   */
  public void cancelWorkingOnExit() throws OrderException {
    cancelSyntheticOrders();
    cancelOCOOrders();
    if(session.params.disconnectMode == 0) {
      // get list of active orders and cancel
      ArrayList<Order> ordersToCancel = new ArrayList<Order>();
      synchronized(workingOrders) {
        for(int i = 0; i < workingOrders.size(); i++) {
          ordersToCancel.add((Order) workingOrders.getElementAt(i));
        }
      }
      if(!ordersToCancel.isEmpty()) {
        cancel(ordersToCancel, false);
      }
    }
  }

  /**
   * Copies the OCO wrappers under the lock, then cancels each one outside it.
   */
  public void cancelOCOOrders() throws OrderException {
    ArrayList<OCOOrder> ordersToCancel = new ArrayList<OCOOrder>();
    synchronized(workingOrders) {
      for(int i = 0; i < workingOrders.size(); i++) {
        Order order = (Order) workingOrders.getElementAt(i);
        if(order instanceof OCOOrder) {
          ordersToCancel.add((OCOOrder) order);
        }
      }
    }
    for(OCOOrder ocoOrder:ordersToCancel) {
      ocoOrder.cancel();
    }
  }

  /**
   * Selects working orders whose type has a registered synthetic manager, then cancels them
   * outside the lock through the normal cancel path.
   */
  public void cancelSyntheticOrders() throws OrderException {
    ArrayList<Order> ordersToCancel = new ArrayList<Order>();
    synchronized(workingOrders) {
      for(int i = 0; i < workingOrders.size(); i++) {
        Order order = (Order) workingOrders.getElementAt(i);
        // ask all orders if they are client side
        if(isHandledClientSide(order.getOrderType()) != null) {
          ordersToCancel.add((Order) workingOrders.getElementAt(i));
        }
      }
    }
    if(!ordersToCancel.isEmpty()) {
      cancel(ordersToCancel, false);
    }
  }

  public DefaultListModel getOrderMonitor(String tag) {
    return orderMonitor.getMonitor(tag);
  }

  public DefaultListModel getOrderFillMonitor(String tag) {
    return session.getFillsMonitor(tag);
  }

  public void releaseOrderMonitor(String tag) {
    orderMonitor.release(tag);
  }

  public void releaseOrderFillMonitor(String tag) {
    session.releaseFillsMonitor(tag);
  }

  /**
   * A null order is ignored. Only order types with a registered synthetic manager can be stopped,
   * and others throw with the type in the message.
   */
  public void stop(PrismOrder order) throws OrderException {
    if(order == null) {
      return;
    }
    SyntheticOrderManager pm = isHandledClientSide(order.getOrderType());
    if(pm != null) {
      pm.stop(order);
    } else {
      throw new OrderException(MessageFormat.format(api_bundle.getString("ErrorCannotStopType"), order.getOrderType()));
    }
  }

  public void stop(List<PrismOrder> list) throws OrderException {
    for(PrismOrder order: list) {
      stop(order);
    }
  }

  /**
   * A later registration for the same type replaces the earlier manager.
   */
  public synchronized void registerSyntheticOrderManager(OrderType type, SyntheticOrderManager manager) {
    syntheticOrderManagers.put(type, manager);
  }

  /**
   * Returns the manager for the type, or null when none is registered. Most paths treat null as
   * not handled on the client.
   */
  public synchronized SyntheticOrderManager isHandledClientSide(OrderType orderType) {
    return syntheticOrderManagers.get(orderType);
  }

  /**
   * This manager gives no OrderProtector.
   */
  public OrderProtector getProtector() {
    return null;
  }

  public void addSyntheticOrder(final Order syntheticOrder) {
    assignToList(syntheticOrder);
  }

  public DefaultOrderStats getOrderStats() {
    return orderStats;
  }

  public OrderValidator getOrderValidator() {
    return orderValidator;
  }

  public void setOrderValidator(OrderValidator orderValidator) {
    this.orderValidator = orderValidator;

  }

  /**
   * Listens for property changes on synthetic orders and re-files the changed order into the right
   * list.
   */
  private class OrderAssigner implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent evt) {
      final Order order = (Order) evt.getSource();
      assignToList(order);
    }
  }

  /**
   * Replaces an order with a market order for its unfilled lots, using the exchange's order type
   * id 1. Orders under an OrderDelegate go to the delegate. For a broker-intervention child, the
   * original is cancelled first and the replacement specification is handed to OrderReplacement.
   * For other orders the market order is placed first and the original cancelled after, so a
   * failed placement leaves the original working.
   */
  public void gotoMarket(Order order) throws OrderException {
    if(!order.isGotoMarketAllowed()) {
      throw new OrderException(api_bundle.getString("ErrorCannotSendToMarket"));
    }
    if(order.getParentOrder() instanceof OrderDelegate) {
      OrderDelegate delegate = (OrderDelegate) order.getParentOrder();
      delegate.gotoMarket(order);
    } else {
      Order marketOrder;
      OrderSpecification marketOrderSpec;
      OrderType marketOrderType = order.getTradable().getExchange().getOrderType(1);
      if(marketOrderType == null) {
        throw new OrderException(api_bundle.getString("ErrorMarketNotSupported"));
      }

      if(order.getParentOrder() != null) {
        // A child keeps its parent by becoming a ChildOrderSpecification. A top-level order uses
        // the plain constructor.
        marketOrderSpec = new ChildOrderSpecification(order.getParentOrder(),
                                                      order.getBuySell(),
                                                      order.getTradable(),
                                                      order.getOrderInfo().getTraderAccount(),
                                                      marketOrderType,
                                                      order.getOrderInfo().getPrice(),
                                                      order.getOrderInfo().getPrice2(),
                                                      order.getOrderInfo().getLots() - order.getOrderInfo().getFilledLots(),
                                                      order.getOrderInfo().getOpenClose(),
                                                      order.getOrderInfo().getGTD(),
                                                      order.getOrderInfo().getReference());
      
      } else {
        marketOrderSpec = new OrderSpecification(order.getBuySell(),
                                                 order.getTradable(),
                                                 order.getOrderInfo().getTraderAccount(),
                                                 marketOrderType,
                                                 order.getOrderInfo().getPrice(),
                                                 order.getOrderInfo().getPrice2(),
                                                 order.getOrderInfo().getLots() - order.getOrderInfo().getFilledLots(),
                                                 true,
                                                 order.getOrderInfo().getOpenClose(),
                                                 order.getOrderInfo().getGTD(),
                                                 order.getOrderInfo().getReference());     
      }
      marketOrderSpec.setBigReference(order.getOrderInfo().getBigReference());
      if(order.getParentOrder() != null && order.getParentOrder().getOrderType().isBrokerIntervention()) {
        // deal with broker interventions
        cancel(order);
        new OrderReplacement(this,
                             session.getBrokerInterventionManager(),
                             order, 
                             marketOrderSpec);
      } else {
        marketOrder = placeOrder(marketOrderSpec);
        cancel(order);
        new OrderReplacement(this, order, marketOrder);
      }
    }
  }

  /**
   * Sends one market order that brings the account's position to zero. Bought 7 and sold 2 gives
   * -5, so it sells 5, priced from the tradable's price at index 0. A positive figure buys, priced
   * from index 1. Open orders for the account are cancelled before the new order is placed.
   */
  public void flatten(TraderPosition position, TraderAccount traderAccount) throws OrderException {
    if(position != null && traderAccount != null) {
      int targetPosition = position.getSoldLots() - position.getBoughtLots();
      if(targetPosition != 0) {
        // get market order type
        Exchange exchange = position.getTradable().getExchange();
        OrderType market = exchange.getOrderType(1);
        if(market == null) {
          throw new OrderException(api_bundle.getString("ErrorFlattenNoMarketOrderType"));
        }
        
        BuySell side = targetPosition > 0 ? BuySell.BUY: BuySell.SELL;
        Price p = side == BuySell.BUY ? position.getTradable().getPrice(1): position.getTradable().getPrice(0);
        if(p == null) {
          throw new OrderException(api_bundle.getString("ErrorFlattenNoMarket"));
        }
        cancelOrders(position, traderAccount);
        OrderSpecification orderSpec = new OrderSpecification(side, 
                                                               position.getTradable(), 
                                                               traderAccount, 
                                                               market, 
                                                               p, 
                                                               null, 
                                                               Math.abs(targetPosition), 
                                                               false,
                                                               0, 
                                                               null, 
                                                               "");
        placeOrder(orderSpec);
      }
    }
  }


  /**
   * Like flatten, but with twice the net size, so the position ends on the other side. Bought 7
   * and sold 2 gives -10, so it sells 10.
   */
  public void reverse(TraderPosition position, TraderAccount traderAccount) throws OrderException {
    if(position != null && traderAccount != null) {
      int targetPosition = 2 * (position.getSoldLots() - position.getBoughtLots());
      if(targetPosition != 0) {
        // get market order type
        Exchange exchange = position.getTradable().getExchange();
        OrderType market = exchange.getOrderType(1);
        if(market == null) {
          throw new OrderException(api_bundle.getString("ErrorReverseNoMarketOrderType"));
        }
        
        BuySell side = targetPosition > 0 ? BuySell.BUY: BuySell.SELL;
        Price p = side == BuySell.BUY ? position.getTradable().getPrice(1): position.getTradable().getPrice(0);
        if(p == null) {
          throw new OrderException(api_bundle.getString("ErrorReverseNoMarket"));
        }
        // cancel any working orders for this trader account beforehand
        cancelOrders(position, traderAccount);
        OrderSpecification orderSpec = new OrderSpecification(side, 
                                                               position.getTradable(), 
                                                               traderAccount, 
                                                               market, 
                                                               p, 
                                                               null, 
                                                               Math.abs(targetPosition), 
                                                               false,
                                                               0, 
                                                               null, 
                                                               "");
        placeOrder(orderSpec);
      }
    }
  }

  /**
   * Cancels every order that is not completed in each price entry of the position, but only those
   * of the given account, compared by identity.
   */
  private void cancelOrders(TraderPosition position, TraderAccount traderAccount) throws OrderException {
    if(position == null || position.getTradable() == null) {
      return;
    }
    Iterator<OrderPositionEntry> orderPositions  = position.getOrderPositionEntries();
    while(orderPositions.hasNext()) {
      OrderPositionEntry orderPosition = orderPositions.next();
      ListModel orders = orderPosition.getOrders();
      for(int i = 0; i<orders.getSize(); i++) {
        Order order = (Order)orders.getElementAt(i);
        if(traderAccount == order.getOrderInfo().getTraderAccount()) {
          if(!order.getOrderInfo().isCompleted()) {
            cancel(order);
          }
        }
      }
    }
  }
  
  /**
   * Files an order. Its position entry is updated at once on the caller's thread, while the list
   * changes run later on the Swing event thread. Locally inactive orders, and orders that say they
   * do not belong in a position, are not added to the position.
   */
  public void assignToList(final Order order) {
    Runnable r = new Runnable() {
      @SuppressWarnings("unchecked")
      public void run() {
        BrokerInterventionManager brokerInterventionManager =
          session.getBrokerInterventionManager();
        if(order.getParentOrder() == null) {
          // A top-level order without an account is taken out of both lists. A pending
          // broker-intervention JOrder is passed to the broker-intervention manager and also kept
          // out of both lists.
          if(order.getOrderInfo().getTraderAccount() == null) {
            synchronized(completedOrders) {
              completedOrders.removeElement(order);
            }
            synchronized(workingOrders) {
              workingOrders.removeElement(order);
            }
          } else if(brokerInterventionManager != null && order instanceof JOrder &&   
                     brokerInterventionManager.isPendingBrokerIntervention(order)) 
          {
            ((AlgoBrokerInterventionManager) brokerInterventionManager).
              addPendingBrokerInterventionOrder((JOrder) order);
            synchronized(completedOrders) {
              completedOrders.removeElement(order);
            }
            synchronized(workingOrders) {
              workingOrders.removeElement(order);
            }
          } else {
            if(order.getOrderInfo().isCompleted()) {
              synchronized(workingOrders) {
                workingOrders.removeElement(order);
              }
              synchronized(completedOrders) {
                if(!completedOrders.contains(order)) {
                  completedOrders.addElement(order);
                }
              }
            } else { // active
              synchronized(workingOrders) {
                if(!workingOrders.contains(order)) {
                  workingOrders.addElement(order);
                }
              }
              synchronized(completedOrders) {
                completedOrders.removeElement(order);
              }
            }
          }
        } else {
          // Children of an OCO move their parent wrapper instead. Removing and then adding places
          // the wrapper at the end of its new list. Other children are kept out of the lists,
          // since they are reached through their parents.
          if(order.getParentOrder() != null && order.getParentOrder() instanceof OCOOrder) {
            if(order.getParentOrder().getOrderInfo().isCompleted()) {
                synchronized(workingOrders) {
                  workingOrders.removeElement(order.getParentOrder());
                }
                synchronized(completedOrders) {
                  completedOrders.removeElement(order.getParentOrder());                   
                  completedOrders.addElement(order.getParentOrder());
                }
            } else {
              synchronized(completedOrders) {
                completedOrders.removeElement(order.getParentOrder()); 
              }
              synchronized(workingOrders) {
                workingOrders.removeElement(order.getParentOrder());
                workingOrders.addElement(order.getParentOrder());
              }
            }
          } else {
            synchronized(completedOrders) {
              completedOrders.removeElement(order);
            }
            synchronized(workingOrders) {
              workingOrders.removeElement(order);
            }
          }
        }
      }
    };
    if(!order.getOrderInfo().isLocalInactive() && order.shouldBeAddedToPosition()) {
      AbstractTraderPosition position = (AbstractTraderPosition) order.getTradable().
                                        getTraderPosition(order.getOrderInfo().getTraderAccount());
      position.addOrder(order);
    }
    SwingUtilities.invokeLater(r);
  }

  /**
   * The fill is registered by id and attached to its JOrder. Then the tradable and fill counter
   * are updated, the fill monitors notified, and the validator, if set, told.
   */
  public void addFill(JFill fill) {
    putFill(fill.getId(), fill);
    if(fill.getOrder() instanceof JOrder) {
      JOrder jOrder = (JOrder) fill.getOrder();
      jOrder.addFill(fill);
    }
    udpateTraderPosition(fill);
    session.notifyFillMonitors(fill);
    if(orderValidator != null) {
      orderValidator.fillReceived(fill);
    }
  }

  /**
   * JTradable instances also record the fill. The fill counter is raised for any tradable.
   */
  protected void udpateTraderPosition(JFill fill) {
    // add the fill to the tradable and count it
    if(fill.getTradable() instanceof JTradable) {
      JTradable tradable = (JTradable) fill.getTradable();
      tradable.addFill(fill);
    }
    orderStats.updateStats(new Pair(fill.getTradable().getExchange(),
                                    fill.getTraderAccount()),
                           OrderStats.CounterType.FILL_COUNTER,
                           1);
  }

  /**
   * Only detaches the fill from its JOrder. The fills map, the tradable and the counters keep it.
   */
  public void removeFill(Fill fill) {
    if(fill.getOrder() instanceof JOrder) {
      JOrder jOrder = (JOrder) fill.getOrder();
      jOrder.removeFill(fill);
    }
  }

  /**
   * Neither market data hook does anything in this manager.
   */
  public void updatePrices(Tradable tradable) {
  }

  public void updateMarketPrice(Tradable tradable, Price price, int volumeChange, BuySell side) {
  }

  /**
   * All removal work, including the id maps and the position, runs on the Swing event thread. The
   * order leaves the maps only when that task runs.
   */
  public void removeOrder(final Order order) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        synchronized(workingOrders) {
          workingOrders.removeElement(order);
        }
        synchronized(completedOrders) {
          completedOrders.removeElement(order);
        }
        String orderID = order.getOrderInfo().getPATSId();
        orderMap.remove(orderID);
        batchOrderMap.remove(orderID);
        if(order instanceof JOrder) {
          JOrder jOrder = (JOrder) order;
          orphanOrders.remove(jOrder);
        }
        if(order.shouldBeAddedToPosition()) {
          AbstractTraderPosition position =
            (AbstractTraderPosition) order.getTradable().getTraderPosition(order.
                                                                           getOrderInfo().
                                                                           getTraderAccount());
          position.removeOrder(order);
        }
      }
    });
  }

  public void requestOrderIds(boolean forceRequest) {
    orderQueue.requestOrderIds(forceRequest);
  }

  /**
   * Returns only JOrders registered through putOrder, and null for unknown ids.
   */
  public JOrder getOrder(String patsId) {
    return orderMap.get(patsId);
  }

  public JBatchOrder getBatchOrder(String patsId) {
    return batchOrderMap.get(patsId);
  }

  public void addOrphanOrder(JOrder childOrder, String parent) {
    orphanOrders.put(childOrder, parent);
  }

  /**
   * Links each orphan whose parent id is now in orderMap. The map is then cleared, so orphans
   * whose parent is still unknown are dropped.
   */
  public void processOrphanOrders() {
    for(Map.Entry<JOrder, String> entry: orphanOrders.entrySet()) {
      Order parent = getOrder(entry.getValue());
      if(parent != null) {
        entry.getKey().setParent(parent);
      }
    }
    orphanOrders.clear();
  }

  /**
   * Rejects working orders in state 1 with the not-connected message. Orders with no id, or an id
   * containing "Temp", are skipped.
   */
  public void rejectQueuedOrders() {
    ListModel<Order> orders = getWorkingOrders();
    for(int i=0; i<orders.getSize(); i++) {
      Order ord = orders.getElementAt(i); 
      if(ord.getOrderInfo().getOrderState() == 1) {
        String patsId = ord.getOrderInfo().getPATSId();
        if(patsId == null || patsId.contains("Temp"))  {
          continue;
        }
        JOrder jorder = (JOrder) ord;
        jorder.reject(api_bundle.getString("HOST_NOT_CONNECTED"));
      }
    }
  }

  /**
   * Maps an order type id to its batch kind, giving -1 for any type that is not a batch.
   */
  static int getBatchType(OrderType ot) {
    switch(ot.getOrderTypeId()) {
    case 42:
      return JBatchOrder.BATCH_TYPE_CROSS;
    case 43:
      return JBatchOrder.BATCH_TYPE_BASIS;
    case 44:
      return JBatchOrder.BATCH_TYPE_BLOCK;
    case 45:
      return JBatchOrder.BATCH_TYPE_AA;
    case 46:
      return JBatchOrder.BATCH_TYPE_EFS;
    case 207:
    case 208:
    case 10009:
      return JBatchOrder.BATCH_TYPE_PRISM;
    case 10013:
    case 10014:
      return JBatchOrder.BATCH_TYPE_BEP;
    default:
      return -1;
    }
  }

  /**
   * These three ids also have a batch type, and placeActualOrder uses this test to keep them out
   * of placeBatch.
   */
  static boolean isPrismOrderType(OrderType ot) {
    boolean isPrismOrderType = false; 
    if(ot.getOrderTypeId() == 207 || 
       ot.getOrderTypeId() == 208 || 
       ot.getOrderTypeId() == 10009) 
    {
      isPrismOrderType = true;
    }
    return isPrismOrderType;
  }

  /**
   * Searches the order tree depth first and returns the batch id of the first JOrder that has one,
   * or null.
   */
  static String getBatchId(Order order) {
    String result = null;
    if(order instanceof JOrder) {
      result = ((JOrder) order).getBatchId();
    } else if(order.getSubObjectCount() > 0){
      for(Object o: order.getSubObjects()) {
        result = getBatchId((Order) o);
        if(result != null) {
          break;
        }
      }
    }
    return result;
  }

  public void putOrder(String orderId, JOrder order) {
    orderMap.put(orderId, order);
  }

  public void putBatchOrder(String orderId, JBatchOrder order) {
    batchOrderMap.put(orderId, order);
  }

  /**
   * Progress event pairing a state code with its JOrder, added to the order monitor.
   */
  private class JOrderProgressNotification implements OrderManager.OrderProgressNotification {
    int type;
    JOrder order;

    JOrderProgressNotification(int type, JOrder order) {
      this.order = order;
      this.type = type;
    }

    public Order getOrder() {
      return order;
    }

    public int getType() {
      return type;
    }
  }

  /**
   * Adds a progress notification for the order to the order monitor.
   */
  public void notifyOrderProgress(int state, JOrder order) {
    if(orderMonitor != null) {
      orderMonitor.add(new JOrderProgressNotification(state, order));
    }
  }

  public JFill getFill(String fillId) {
    return fills.get(fillId);
  }

  public void putFill(String fillId, JFill fill) {
    fills.put(fillId, fill);
  }

  /**
   * Empties the order, fill and orphan registries and both lists, then resets the order queue.
   * This runs on the caller's thread and takes no lock. Counters, synthetic managers and the OCO
   * counter are kept.
   */
  public void reset() {
    logger.warn("Resetting...");
    fills.clear();
    workingOrders.clear();
    completedOrders.clear();
    orderMap.clear();
    batchOrderMap.clear();
    orphanOrders.clear();
    orderQueue.reset();
  }

  /**
   * Rounds to seven decimals to remove floating-point noise, so 3 × 0.1 = 0.30000000000000004
   * becomes 0.3.
   */
  private double roundPrice(double price) {
    double c = price * 10000000;
    return Math.rint(c) / 10000000;
  }
}

package com.peltalor.api.demo.matching;

import com.peltalor.api.AtBest;
import com.peltalor.api.BuySell;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.Price;
import com.peltalor.api.demo.DemoOrder;
import com.peltalor.api.demo.DemoOrderInfo;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.pdd.AtBestImpl;
import com.peltalor.util.DaemonThreadFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;

//class for handling the matching logic for trades
public class MatchingMarket {
  /**
   * Orders are held weakly, so an order nothing else references drops out of the index without
   * being cancelled.
   */
  private Map<DemoOrder, MarketPriceLevel> ordersMap;

  /**
   * Both sides are keyed by price and sorted so that the first key is the best price on that side.
   */
  private SortedMap<Price, MarketPriceLevel> bids;
  private SortedMap<Price, MarketPriceLevel> offers;

  private JTradable tradable;

  private BidMarketComparator bidsComparator;
  private OfferMarketComparator offersComparator;

  private int totalVolume;

  //limit on the number of price levels published to the DOM on each side
  private static int MAX_DEPTH = 20;

  //set max on the number of orders such that the excess orders are at least traded/cancelled every minute
  private static int MAX_ORDER_COUNT = 20;

  /**
   * Runs the pruning pass once a minute on a daemon thread, starting immediately.
   */
  private ScheduledExecutorService marketWorker;

  public MatchingMarket(JTradable tradable) {
    this.tradable = tradable;

    bidsComparator = new BidMarketComparator();
    offersComparator = new OfferMarketComparator();

    //sorted maps backing the synthetic DOM
    bids = new ConcurrentSkipListMap<Price, MarketPriceLevel>(bidsComparator);
    offers = new ConcurrentSkipListMap<Price, MarketPriceLevel>(offersComparator);

    ordersMap = new WeakHashMap<DemoOrder, MarketPriceLevel>();

    // Delay 0 and period 60 * 1000 ms, so the first pruning pass runs at construction.
    marketWorker = DaemonThreadFactory.newTimer(new MarketWorker(), "MarketWorker", 0, 60 * 1000);
  }

  //Handles the matching of orders that go through the market.
  public synchronized void addOrder(DemoOrder order) {
    // An order may sit in the book only once; re-adding must go through amendOrder or cancelOrder
    // first.
    MarketPriceLevel plo = ordersMap.get(order);
    if(plo != null) {
      throw new IllegalArgumentException("Order already in market: " + order);
    }

    //the matching logic is chosen per order type
    OrderTypeMatchingBehaviour matchingBehaviour = MatchingBehaviour.getMatchingBehaviour(order);
    if(matchingBehaviour != null) {
      plo = matchingBehaviour.handleOrder(order, this);

      // A null level means the order rested nowhere (for example fully traded), so it is not
      // indexed.
      if(plo != null) {
        ordersMap.put(order, plo);
      }
    }

    updateDomPrices();
  }

  public synchronized void amendOrder(DemoOrder order) {
    // Completed orders are ignored rather than rejected, so late amends after a fill are harmless.
    if(order.getOrderInfo().isCompleted()) {
      return;
    }

    MarketPriceLevel plo = ordersMap.get(order);
    if(plo == null) {
      throw new IllegalArgumentException("Unknown order: " + order);
    }

    // A price change needs a new queue position at a different level; the lot-only path keeps the
    // order in place.
    if(!plo.getPrice().equals(order.getOrderInfo().getPrice())) {
      //if the order has been repriced, then we must pull it out of the queue and add to DOM at new price
      plo.removeOrder(order);
      // The index entry must go before addOrder, which throws for orders already present.
      removeOrder(order);
      // The old level is dropped from the book if the moved order was its last one.
      removeIfEmptry(plo);
      addOrder(order);
    } else {
      //order price didn't change, so we can just adjust lots
      plo.amendOrder(order);
    }

    updateDomPrices();
  }

  public synchronized void cancelOrder(DemoOrder order) {
    MarketPriceLevel plo = ordersMap.get(order);
    if(plo == null) {
      throw new IllegalArgumentException("Unknown order: " + order);
    }

    // Level removal must follow the order removal so that isEmpty reflects the departure.
    plo.removeOrder(order);
    removeIfEmptry(plo);
    removeOrder(order);

    updateDomPrices();
  }

  protected void removeOrder(DemoOrder order) {
    ordersMap.remove(order);
  }

  public SortedMap<Price, MarketPriceLevel> getBids() {
    return bids;
  }

  public SortedMap<Price, MarketPriceLevel> getOffers() {
    return offers;
  }

  /**
   * Adds the fill to the running volume and raises the high or lowers the low when the trade
   * exceeds them.
   */
  public void updatePricesAfterTrade(Price tradePrice, int lots) {
    Date timeStamp = new Date();

    totalVolume += lots;
    tradable.setPrice(tradePrice.getStringValue(), lots, 5, timeStamp);

    Price ph = tradable.getPrice(26);
    // A missing high is treated as lower than any trade, so the first trade sets it.
    if(ph == null || tradePrice.compareTo(ph) > 0) {
      tradable.setPrice(tradePrice.getStringValue(), 0, 26, timeStamp);
    }

    Price pl = tradable.getPrice(27);
    if(pl == null || tradePrice.compareTo(pl) < 0) {
      tradable.setPrice(tradePrice.getStringValue(), 0, 27, timeStamp);
    }
  }

  //updates for the DOM component
  public synchronized void updateDomPrices() {
    // The same counter indexes the bid slots (30 onward) and then, after reset, the offer slots
    // (50 onward).
    int bidlevel = 0;
    Date timeStamp = new Date();

    for(Map.Entry<Price, MarketPriceLevel> entry : bids.entrySet()) {
      MarketPriceLevel plo = entry.getValue();

      tradable.setPrice(plo.getPrice().toString(), plo.getWorkingVolume(), 30 + bidlevel, timeStamp);

      //fill in the BUY Q1 price
      if(bidlevel == 0) {
        tradable.setPrice(plo.getPrice().toString(), plo.getWorkingVolume(), 0, timeStamp);
      }

      bidlevel++;

      // At most MAX_DEPTH levels are published; with 20, bid slots run from 30 to 49.
      if(bidlevel == MAX_DEPTH) {
        break;
      }
    }

    //clear out Q1 since it won't get updated
    if(bids.entrySet().size() == 0) {
      tradable.clearPrice(0);
    }

    //clear any remaining levels that we don't populate
    for(; bidlevel < MAX_DEPTH; bidlevel++) {
      tradable.clearPrice(30 + bidlevel);
    }

    bidlevel = 0;

    for(Map.Entry<Price, MarketPriceLevel> entry : offers.entrySet()) {
      MarketPriceLevel plo = entry.getValue();

      tradable.setPrice(plo.getPrice().toString(), plo.getWorkingVolume(), 50 + bidlevel, timeStamp);

      if(bidlevel == 0) {
        tradable.setPrice(plo.getPrice().toString(), plo.getWorkingVolume(), 1, timeStamp);
      }

      bidlevel++;

      if(bidlevel == MAX_DEPTH) {
        break;
      }
    }

    if(offers.entrySet().size() == 0) {
      tradable.clearPrice(1);
    }

    for(; bidlevel < MAX_DEPTH; bidlevel++) {
      tradable.clearPrice(50 + bidlevel);
    }

    tradable.setVolume(totalVolume, 25, timeStamp);

    updateAtBestPrices();
  }

  private void updateAtBestPrices() {
    Date timeStamp = new Date();

    List<AtBest> atBestBids = new LinkedList<AtBest>();
    List<AtBest> atBestAsks = new LinkedList<AtBest>();

    //we need to clear these when trades deplete volume from levels
    tradable.clearPrice(82);
    tradable.clearPrice(83);

    if(!bids.isEmpty()) {
      Price topBidKey = bids.firstKey();
      MarketPriceLevel topBidValue = bids.get(topBidKey);

      tradable.setPrice(topBidValue.getPrice().toString(), topBidValue.getWorkingVolume(), 82, timeStamp);

      List<DemoOrder> orders = topBidValue.getOrders();

      // The count comes from the volume breakdown but names come from getOrders, so both lists
      // must line up index for index.
      int maxOrders = topBidValue.getWorkingVolumeBreakdown().size();

      //max the display length at 10
      maxOrders = maxOrders <= 10 ? maxOrders : 10;

      for(int i = 0; i < maxOrders; i++) {
        String user = orders.get(i).toString();

        //take the last 3 characters for at best display purposes
        if(user != null && user.length() > 3) {
          // For example a string ending in "X123" is shown as "123"; strings of three or fewer
          // characters are kept whole.
          user = user.substring(user.length() - 3);
        }

        AtBest at = new AtBestImpl(user, topBidValue.getWorkingVolumeBreakdown().get(i).intValue());

        atBestBids.add(at);
      }
    }

    if(!offers.isEmpty()) {
      Price topAskKey = offers.firstKey();
      MarketPriceLevel topAskValue = offers.get(topAskKey);

      tradable.setPrice(topAskValue.getPrice().toString(), topAskValue.getWorkingVolume(), 83, timeStamp);

      List<DemoOrder> orders = topAskValue.getOrders();

      int maxOrders = topAskValue.getWorkingVolumeBreakdown().size();

      //max the display length at 10
      maxOrders = maxOrders <= 10 ? maxOrders : 10;

      for(int i = 0; i < maxOrders; i++) {
        String user = orders.get(i).toString();

        //take the last 3 characters for at best display purposes
        if(user != null && user.length() > 3) {
          user = user.substring(user.length() - 3);
        }

        AtBest at = new AtBestImpl(user, topAskValue.getWorkingVolumeBreakdown().get(i).intValue());

        atBestAsks.add(at);
      }
    }

    tradable.setAtBest(atBestBids, atBestAsks);

    tradable.setAtBestLastBuyer("121");
    tradable.setAtBestLastSeller("434");
  }

  private void removeIfEmptry(MarketPriceLevel plo) {
    if(plo.isEmpty()) {
      // Identity comparison makes sure only this exact level object is removed, not a newer level
      // at the same price.
      if(bids.get(plo.getPrice()) == plo) {
        bids.remove(plo.getPrice());
      } else if(offers.get(plo.getPrice()) == plo) {
        offers.remove(plo.getPrice());
      }
    }
  }

  //no-op
  public void updateMarketPrice(DemoOrder order) {
  }

  //Updates the market price for the DOM user
  //if the given incremental volume is > 0 then volume is added to that price level
  //if the incremental volume is negative, then volume decrements
  //incremental means that we add/subtract any volume at that level
  public synchronized void updateMarketPrice(Price price, int incrementalVolume, BuySell buySell) {
    // A positive increment adds volume to the level and a negative one removes it, through the
    // level's single market-price order.
    SortedMap<Price, MarketPriceLevel> levels = (buySell == BuySell.BUY ? getBids() : getOffers());
    MarketPriceLevel plo = levels.get(price);

    DemoOrder pdo = null;

    //if we don't have the level, then just send a background order for it
    if(plo == null) {
      // A negative increment with no level or market order has nothing to take volume from, so it
      // is ignored.
      if(incrementalVolume > 0) {
        addOrder(DemoOrder.createMarketPriceOrder(tradable, price, incrementalVolume, buySell));
      }

      return;
    }

    //get the current marketPrice order at the given level, if none, then just send a marketVolume order
    pdo = plo.getMarketPriceOrder();

    if(pdo == null) {
      if(incrementalVolume > 0) {
        addOrder(DemoOrder.createMarketPriceOrder(tradable, price, incrementalVolume, buySell));
      }

      return;
    } else {
      OrderInfo marketOrder = pdo.getOrderInfo();

      // For example 10 lots with 4 filled and an increment of -7 gives 3, which is at or below the
      // fill, so the order is cancelled.
      int newLots = marketOrder.getLots() + incrementalVolume;

      //if existing filledlots has been exceeding, then we just send a cancel from here
      if(newLots <= marketOrder.getFilledLots()) {
        cancelOrder(pdo);
      } else {
        OrderAmendment amend = new OrderAmendment(newLots);
        DemoOrderInfo newOrder = new DemoOrderInfo(pdo.getOrderInfo(), amend);
        pdo.setOrderInformation(newOrder);

        //use the amend route on the pdo
        amendOrder(pdo);
      }

      //refresh the state of the market price order
      pdo.updateState();
    }
  }

  private class MarketWorker implements Runnable {
    public void run() {
      try {
        // Entries are copied to arrays first because cancelOrder may remove levels while the pass
        // runs.
        synchronized(MatchingMarket.this) {
          checkPriceLevelOrders(bids.entrySet().toArray());
          checkPriceLevelOrders(offers.entrySet().toArray());
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }

    private void checkPriceLevelOrders(Object[] sets) {
      for(Object obj : sets) {
        MarketPriceLevel pl = (MarketPriceLevel) ((Map.Entry)obj).getValue();

        DemoOrder[] orders = pl.getOrders().toArray(new DemoOrder[0]);

        // Only generator orders beyond the first MAX_ORDER_COUNT in a level's queue are cancelled;
        // earlier ones keep their place.
        for(int i = MAX_ORDER_COUNT; i < orders.length; i++) {
          DemoOrder order = orders[i];
          if(order.getOrderInfo().getUser().equals("ORDER_GENERATOR")) {
            cancelOrder(order);
          }
        }
      }
    }
  }
}

/*
 * Generates a random demo order flow for the tradables listed in a price config file, running as a
 * single shared Runnable. setSession reads the config and wraps each matching future and daily
 * prompt in a DemoTradable. After that, run wakes every 100 ms and asks each wrapper whether a
 * limit order and a market order are due. It prices and sizes each due order from the tradable's
 * current bid and offer, or from its configured range. The orders go to the demo message channel.
 * A memory listener stops the loop and forces a logout when memory runs short.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Apim;
import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Option;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.MarketStatus;
import com.peltalor.api.japi.JTradable;
import com.peltalor.msghandler.pricemsgs.PriceTypeMessage;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.ForcedLogout;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.StasUserMessage;
import com.peltalor.util.MemoryWarningSystem;
import com.peltalor.util.demo.DemoContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

public class DemoOrderGenerator implements Runnable {
  /**
   * Used as both the user and the account field of every generated order.
   */
  public static final String ORDER_GENERATOR = "ORDER_GENERATOR";

  private static final Logger logger = Logger.getLogger(DemoOrderGenerator.class);
  private static final ResourceBundle uiBundle = ResourceBundle
      .getBundle("com.peltalor.generalgui.ui.ui_resources");
  
  private static DemoOrderGenerator INSTANCE;

  private static final int MAX_LOTS = 10;
  private static final double FREQUENCY_GAP = 0.10;
  /**
   * Generated IDs count down from Integer.MAX_VALUE, so the first order is 2147483647 and the next
   * is 2147483646.
   */
  private int generatedOrderID = Integer.MAX_VALUE;
  /**
   * Used as the loop pause in milliseconds and also passed to each DemoTradable as the time
   * elapsed per tick.
   */
  private static final int SLEEP_TIME = 100;
  /**
   * Status code written to a tradable when its first generated price opens its market.
   */
  private static final int MARKET_OPEN = 0;

  /**
   * After trimming, a line starting with this marker is skipped; any other line is split on the
   * delimiter below and must give exactly 8 fields.
   */
  private static final String PRICE_CONFIG_FILE_COMMENT = "#";
  private static final String PRICE_CONFIG_FILE_DELIMETER = ",";

  /**
   * The list is what run iterates; the map lets activateTradable find a wrapper from the API
   * tradable.
   */
  private List<DemoTradable> tradables;
  private Map<Tradable, DemoTradable> tradablesMap;
  private DemoMessageChannel demoSocket;
  private DemoPriceMessageSocket demoPriceSocket;
  private Random random = new Random();
  private Session session;
  /**
   * Volatile because the memory listener can clear it from a thread other than the one running the
   * loop.
   */
  private volatile boolean generatePrices = true;

  /**
   * Lazy creation, synchronised: the price feed thread and the session's download listener both
   * ask for the instance when the download completes.
   */
  public static synchronized DemoOrderGenerator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new DemoOrderGenerator();
    }

    return INSTANCE;
  }

  public Session getSession() {
    return session;
  }

  /**
   * The config is read as soon as the session is set, because getTradables resolves exchanges and
   * commodities through this session.
   */
  public void setSession(Session session) {
    this.session = session;
    initialiseTradables();
  }

  public void setDemoSocket(DemoMessageChannel demoSocket) {
    this.demoSocket = demoSocket;
  }

  public void setDemoPriceSocket(DemoPriceMessageSocket demoPriceSocket) {
    this.demoPriceSocket = demoPriceSocket;
  }

  public void stopPriceGeneration() {
    this.generatePrices = false;
  }

  /**
   * Tradables that are not in the config have no wrapper and are ignored.
   */
  public void activateTradable(Tradable tradable, boolean isActivate) {
    DemoTradable t = tradablesMap.get(tradable);

    if (t != null) {
      t.setActive(isActivate);
    }
  }

  @Override
  public void run() {
    // The loop ends when generation is stopped or the thread is interrupted. Any other exception
    // is swallowed and the next tick carries on.
    while (generatePrices == true) {
      try {
        Thread.sleep(SLEEP_TIME);

        // Nothing is generated until both a session and a message channel have been set.
        if (session != null && demoSocket != null) {
          OrderSide side;
          String price;
          int lots;
          for (DemoTradable t : tradables) {
            if (t.shouldGenerateLimitOrder(SLEEP_TIME)) {
              side = generateSide(t);
              price = generatePrice(t, false, side);
              lots = generateLots(t, false, side);

              if (price != null) {
                demoSocket.addDemoOrder(createNewOrder(t, price, lots, side));
              }
            }

            // A market order needs a price on the opposite side, so generatePrice returns null and
            // the order is skipped when that side is empty.
            if (t.shouldGenerateMarketOrder(SLEEP_TIME)) {
              side = generateSide(t);
              price = generatePrice(t, true, side);

              if (price != null) {
                lots = generateLots(t, true, side);
                demoSocket.addDemoOrder(createNewOrder(t, price, lots, side));
              }
            }
          }
        }
      } catch (InterruptedException ie) {
        break;
      } catch (Exception e) {
      }
    }
  }

  private void forceLogout() {
    ForcedLogout fl = new ForcedLogout();
    fl.setReason(uiBundle.getString("CapacityGettingFullError"));
    demoSocket.addStasMessage(fl.getStasMessage());
  }

  private void notifyUser() {
    StasUserMessage msg = new StasUserMessage();
    msg.setMessage(uiBundle.getString("CapacityGettingFullWarning"));
    demoSocket.addStasMessage(msg.getStasMessage());
  }

  /**
   * The warning fires at 80% memory use and the error at 90%. On error, generation stops before
   * the logout message is queued.
   */
  private void checkDemoSystemStatus() {
    final MemoryWarningSystem mws = new MemoryWarningSystem();
    mws.setWarningPercentage(0.80);
    mws.setErrorPercentage(0.90);
    mws.addListener(new MemoryWarningSystem.Listener() {
      public void memoryUsageLowError() {
        stopPriceGeneration();
        forceLogout();
      }

      public void memoryUsageLowWarning() {
        notifyUser();
      }
    });
  }

  private DemoOrderGenerator() {
    tradables = new ArrayList<DemoTradable>();
    tradablesMap = new HashMap<Tradable, DemoTradable>();

    checkDemoSystemStatus();
  }

  /**
   * Both limit and market orders are sent with type "Limit". A market order simply carries the
   * best opposite price. The ID is used and then decremented.
   */
  private ApiNewOrder createNewOrder(DemoTradable t, String price, int lots, OrderSide side) {
    ApiNewOrder newOrderMsg = new ApiNewOrder();
    newOrderMsg.setMandatoryField(String.valueOf(generatedOrderID), ORDER_GENERATOR,
        ORDER_GENERATOR, "Limit", t.getExchange(), t.getCommodity(), t.getDate(), side, "WL",
        Apim.GENERATED);
    newOrderMsg.setPrice(price);
    newOrderMsg.setTargetLots(lots);
    generatedOrderID--;
    return newOrderMsg;
  }

  /**
   * Returns a value from 1 to maxLots. Limit orders get 1 to 10 lots. A market buy is capped by
   * the best offer volume, so a volume of 4 gives 1 to 4. A volume of 0 makes nextInt throw, which
   * ends that tick in run's catch.
   */
  private int generateLots(DemoTradable t, boolean isMarket, OrderSide side) { 
    int maxLots = MAX_LOTS;
    int minLots = 1;
    if (isMarket) {
      Price bestBidPrice = t.getTradable().getPrice(30);
      Price bestOfferPrice = t.getTradable().getPrice(50);
      if (side == OrderSide.BUY) {
        if (bestOfferPrice != null) {
          maxLots = bestOfferPrice.getVolume();
        }
      } else {
        if (bestBidPrice != null) {
          maxLots = bestBidPrice.getVolume();
        }
      }
    }
    return random.nextInt(maxLots) + minLots;
  }

  /**
   * Adds the volumes of up to 20 consecutive price types starting at side, stopping at the first
   * null. Only levels that would trade against basePrice count. Example for side 50 with basePrice
   * 100: levels 99 (3 lots), 100 (2) and 101 (5) give 5.
   */
  private int getLotsForMarket(Tradable t, double basePrice, int side) {
    int totalLots = 0;
    for (int i = 0; i < 20; i++) {
      Price price = t.getPrice(side + i);

      if (price == null) {
        break;
      }

      if (side == 30 && basePrice < price.getPrice() || side == 50
          && basePrice >= price.getPrice()) {
        totalLots += price.getVolume();
      }
    }

    return totalLots;
  }

  /**
   * When both sides or neither side have a price, the side is chosen at random. Otherwise the
   * order goes to the empty side: no offer (50) gives SELL, and no bid (30) gives BUY.
   */
  private OrderSide generateSide(DemoTradable t) {
    OrderSide side = null;

    if (t.getTradable().getPrice(50) == null
        && t.getTradable().getPrice(30) == null
        || t.getTradable().getPrice(50) != null
        && t.getTradable().getPrice(30) != null) {
      side = random.nextInt(2) == 0 ? OrderSide.BUY : OrderSide.SELL;
    } else if (t.getTradable().getPrice(50) == null) {
      side = OrderSide.SELL;
    } else if (t.getTradable().getPrice(30) == null) {
      side = OrderSide.BUY;
    }

    return side;
  }

  /**
   * Market orders take the best opposite price. Non-option limits draw uniformly between the
   * configured min and max, narrowed by the book. Example: a buy with tick 0.5, gap 4, offer 100
   * and no bid is drawn from [98, 99.5).
   */
  private String generatePrice(DemoTradable t, boolean isMarket, OrderSide side) {
    Price bestBidPrice = t.getTradable().getPrice(30);
    Price bestOfferPrice = t.getTradable().getPrice(50);

    String price = null;
    double value;
    if (isMarket) {
      if (side == OrderSide.BUY) {
        if (bestOfferPrice == null) {
          return null;
        }
        value = bestOfferPrice.getPrice();
      } else {
        if (bestBidPrice == null) {
          return null;
        }
        value = bestBidPrice.getPrice();
      }
    } else {
      double maxPrice = t.getMaxPrice();
      double minPrice = t.getMinPrice();
      double maxGap = t.getTickSize() * t.getBidOfferGap();

      // Option limits start from the difference between the underlying's bid and the strike, taken
      // in opposite directions by subtype. They are then shifted 1 to 10 ticks away from the book,
      // and a non-positive result gives no order.
      if (t.getTradable().getType() == Tradable.Type.OPTION) {
        Option option = (Option) t.getTradable();
        Price underlyingPrice = option.getUnderlying().getPrice(30);
        Price strikePrice = option.getStrikePrice();
        if (option.getSubtype() == 0) {
          value = underlyingPrice.getPrice() - strikePrice.getPrice();
        } else {
          value = strikePrice.getPrice() - underlyingPrice.getPrice();
        }

        if (side == OrderSide.BUY) {
          Price optionPrice = option.getPrice(30);
          if (optionPrice == null || optionPrice.getPrice() > value) {
            value -= t.getTickSize() * generateTicks();
          }
        } else {
          Price optionPrice = option.getPrice(50);
          if (optionPrice == null || optionPrice.getPrice() <= value) {
            value += t.getTickSize() * generateTicks();
          }
        }

        if (value <= 0) {
          return null;
        }

        // At the same value, also sends a buy and a sell sized to the opposite volume that crosses
        // it.
        updateOptionOrders(t, value);
      } else {
        if (side == OrderSide.BUY) {
          if (bestOfferPrice != null) {
            maxPrice = bestOfferPrice.getPrice() - t.getTickSize();

            if (bestBidPrice == null || bestBidPrice.getPrice() > bestOfferPrice.getPrice()
                + maxGap) {
              minPrice = bestOfferPrice.getPrice() - t.getTickSize() * t.getBidOfferGap();
            }
          }
        } else {
          if (bestBidPrice != null) {
            minPrice = bestBidPrice.getPrice() + t.getTickSize();
            if (bestOfferPrice == null || bestBidPrice.getPrice() > bestOfferPrice.getPrice()
                + maxGap) {
              maxPrice = bestBidPrice.getPrice() + t.getTickSize() * t.getBidOfferGap();
            }
          }
        }
        value = minPrice + ((maxPrice - minPrice) * random.nextDouble());
      }
    }

    // Rounded and formatted before the market-open check, so the opening prices use the same
    // string as the order.
    price = getPriceValue(t.getTradable(), value);

    // Only a JTradable can be opened here. Marking it open before the settlement messages matters,
    // because getSettlementMessage calls generatePrice again and would otherwise repeat this
    // block.
    if (!t.isMarketOpen()) {
      JTradable jtradable = null;
      if (t.getTradable() instanceof JTradable) {
        jtradable = (JTradable) t.getTradable();
        jtradable.setStatus(MARKET_OPEN, MarketStatus.toString(MARKET_OPEN));

        jtradable.setPrice(price, 1, 28, new Date());
        jtradable.setPrice(price, 1, 29, new Date());
        t.setMarketOpen(true);

        // publish settlement prices for the newly opened market
        if (demoPriceSocket != null) {
          demoPriceSocket.addMessage(getSettlementMessage(t, 25));
          demoPriceSocket.addMessage(getSettlementMessage(t, 24));
        }
      }
    }

    return price;
  }

  /**
   * The scale is the integer part of log10(ticksPerPoint). For example, 100 gives 2 decimals, so
   * 101.2345 becomes 101.23. The price is then snapped to the nearest valid tick through the price
   * format.
   */
  private String getPriceValue(Tradable t, double value) {
    String priceValue = null;
    value = new BigDecimal(value).setScale((int) Math.log10(t.getTicksPerPoint()),
        BigDecimal.ROUND_HALF_UP).doubleValue();

    Price p = t.getPriceFor(value);
    PriceFormat format = getPriceFormat(t, t.getTickSize());
    p = format.getPriceFor(p.getPrice(), p.getVolume(), RoundingPreferences.ROUND_NEAREST);
    priceValue = p.getStringValue();

    return priceValue;
  }

  /**
   * A buy is sized from the offers (50) at or below value, and a sell from the bids (30) above it.
   * The price is sent as String.valueOf(value), without the price format.
   */
  private void updateOptionOrders(DemoTradable t, OrderSide side, double value) {
    int lots = getLotsForMarket(t.getTradable(), value,
        (side == OrderSide.BUY ? 50 : 30));
    demoSocket.addDemoOrder(createNewOrder(t, String.valueOf(value), lots, side));
  }

  private void updateOptionOrders(DemoTradable t, double value) {
    updateOptionOrders(t, OrderSide.BUY, value);
    updateOptionOrders(t, OrderSide.SELL, value);
  }

  private PriceTypeMessage getSettlementMessage(DemoTradable t, int priceType) {
    PriceTypeMessage m = new PriceTypeMessage();
    m.setExchange(t.getExchange());
    m.setContract(t.getCommodity());
    m.setDate(t.getDate());
    m.setPriceType(priceType);
    // Settlement prices use a buy-side limit price drawn from the current range and book.
    m.setPrice(generatePrice(t, false, OrderSide.BUY));
    m.setTimeSent(new Date());
    return m;
  }

  private PriceFormat getPriceFormat(Tradable t, double tickSize) {
    PriceFormat format;
    int tpp = t.getTicksPerPoint();

    // A tick size of 1 or more uses 1 as ticks per point when looking up the format.
    if (tickSize >= 1D) {
      format = session.getRefDataManager().getPriceFormat(1, tickSize);
    } else {
      format = session.getRefDataManager().getPriceFormat(tpp, tickSize);
    }

    return format;
  }

  /**
   * Returns 1 to 10 ticks.
   */
  private int generateTicks() {
    return random.nextInt(10) + 1;
  }

  /**
   * Clears the list and rebuilds it from the file. A line that fails is skipped silently, and a
   * failure to read the file is only logged.
   */
  private void initialiseTradables() {
    tradables.clear();
    try {
      FileReader fileReader = new FileReader(DemoContext.INSTANCE.getPriceConfigFile());
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      String line = null;
      while ((line = bufferedReader.readLine()) != null) {
        if (line.trim().indexOf(PRICE_CONFIG_FILE_COMMENT) == 0) {
          continue;
        }

        String[] details = line.trim().split(PRICE_CONFIG_FILE_DELIMETER);
        if (details != null && details.length == 8) {
          try {
            // Field 0 names the exchange and field 1 the commodity. Futures and daily prompts of
            // that commodity are each added.
            createTradables(getTradables(details[0].trim(), details[1].trim(),
                Tradable.Type.FUTURE), details);
            createTradables(getTradables(details[0].trim(), details[1].trim(),
                Tradable.Type.DAILY_PROMPTS), details);
          } catch (Exception e) {
          }
        }
      }

      bufferedReader.close();
    } catch (Exception e) {
      logger.error("Error while reading " + DemoContext.INSTANCE.getPriceConfigFile());
    }
  }

  /**
   * Uses config fields 2 to 7: base price, tick distance, bid/offer gap, limit frequency, market
   * frequency and price gap.
   */
  private void createTradables(ListModel list, String[] details) {
    if (list != null) {
      int limitFrequency = getFrequency(details[5].trim());
      int marketFrequency = getFrequency(details[6].trim());
      int orgFrequency = limitFrequency;

      for (int i = 0; i < list.getSize(); i++) {
        Tradable tradable = (Tradable) list.getElementAt(i);

        // Skip LME daily prompts other than subtype 1
        if ("LME".equals(details[0].trim()) && tradable.getType() == Tradable.Type.DAILY_PROMPTS
            && tradable.getSubtype() != 1) {
          continue;
        }

        DemoTradable t = new DemoTradable(tradable);
        // Each later tradable starts higher by i * price gap * tick size. With base 100, gap 20
        // and tick 0.25, index 2 gets 110.
        double basePrice = getPrice(details[2].trim()) + (i * getPriceGap(details[7].trim())
            * tradable.getTickSize());
        t.setBasePrice(basePrice);
        t.setTickDistance(details[3].trim());
        t.setBidOfferGap(details[4].trim());

        tradablesMap.put(tradable, t);

        if (tradable.getType() == Tradable.Type.OPTION) {
          t.setLimitFrequency(orgFrequency);
        } else {
          t.setLimitFrequency(limitFrequency);
        }

        t.setMarketFrequency(marketFrequency);

        // Each later tradable's intervals grow by 10%, with the int cast dropping fractions: 1000,
        // then 1100, then 1210.
        limitFrequency = (int) (limitFrequency + (limitFrequency * FREQUENCY_GAP));
        marketFrequency = (int) (marketFrequency + (marketFrequency * FREQUENCY_GAP));

        tradables.add(t);
      }
    }
  }

  /**
   * An unparseable price becomes 0.
   */
  private double getPrice(String p) {
    double price;

    try {
      price = Double.valueOf(p);
    } catch (Exception e) {
      price = 0D;
    }

    return price;
  }

  /**
   * Turns a count per minute into milliseconds between orders, so 60 becomes 1000. Zero or a
   * negative number gives 0, and unparseable text gives 1000.
   */
  private int getFrequency(String f) {
    int frequency;

    try {
      frequency = Integer.valueOf(f);
      if (frequency < 0) {
        frequency = 0;
      }

      if (frequency > 0) {
        frequency = 60 * 1000 / frequency;
      }
    } catch (Exception e) {
      frequency = 1000;
    }

    return frequency;
  }

  /**
   * An unparseable gap defaults to 20.
   */
  private int getPriceGap(String f) {
    int priceGap;

    try {
      priceGap = Integer.valueOf(f);
    } catch (Exception e) {
      priceGap = 20;
    }

    return priceGap;
  }

  /**
   * Returns null when the exchange or commodity is unknown, and createTradables skips a null list.
   */
  private ListModel getTradables(String exchangeName, String commodityName, Tradable.Type type) {
    Exchange exchange = session.getRefDataManager().getExchange(exchangeName);

    ListModel tradables = null;

    if (exchange != null) {
      Commodity commodity = exchange.getCommodity(commodityName);
      if (commodity != null) {
        tradables = commodity.getTradables(type);
      }
    }

    return tradables;
  }
}

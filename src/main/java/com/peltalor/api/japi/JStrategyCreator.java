/*
 * Builds strategy-creation requests for STAS, either from an array of tradables with ratios,
 * deltas and prices or from a StrategyTemplate. Each leg becomes an Externals record, and the
 * records go out through the session as one StrategyCreation. Leg 0 carries the exchange strategy
 * code in front of its contract type. The exchange and commodity for the whole request come from
 * leg 0. The class also checks a received strategy's leg externals against a template and converts
 * tradables into LegContracts. It registers two listeners that pass creation success or failure
 * from the session's own connection to message monitors and strategy-creation observers.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Contract;
import com.peltalor.api.DailyPrompts;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.DeliveryWeek;
import com.peltalor.api.Exchange;
import com.peltalor.api.Option;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RefDataManager;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyException;
import com.peltalor.api.Tradable;
import com.peltalor.api.Underlying;
import com.peltalor.api.common.AbstractStrategyCreator;
import com.peltalor.api.common.StrategyStasMessage;
import com.peltalor.api.common.prices.AbstractPrice;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.stas.Externals;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasStrategyCreationFailed;
import com.peltalor.stas.StasStrategyCreationOk;
import com.peltalor.stas.StrategyCreation;
import com.peltalor.strategy.BuySellSide;
import com.peltalor.strategy.LegContract;
import com.peltalor.strategy.LegType;
import com.peltalor.strategy.StrategyCategory;
import com.peltalor.strategy.StrategyLegSpec;
import com.peltalor.strategy.StrategyTemplate;
import com.peltalor.util.Message;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class JStrategyCreator extends AbstractStrategyCreator {
  private final JSession session;
  
  /**
   * Instance formatters used only by createLMEContractDateName to turn a yyyyMMdd value into day,
   * abbreviated month and two-digit year; because the pattern has no explicit locale, month names
   * follow the default locale.
   */
  private final DateFormat DDMMMYY_FORMAT = new SimpleDateFormat("ddMMMyy");
  private final DateFormat YYYYMMDD_FORMAT = new SimpleDateFormat("yyyyMMdd");

  protected JStrategyCreator(JSession session) {
    this.session = session;
  }

  /** The logger */
  private static final Logger LOGGER = Logger.getLogger(JStrategyCreator.class);

  /**
   * Only the first leg's price format is used. The value is rounded to the nearest tick, marked
   * indicative and given the price type. Null comes back for a null or empty leg list, or when the
   * format is not an AbstractPriceFormat, so callers must handle null.
   */
  protected Price createIndicativePrice(List<Tradable> legs, int priceType, double price, int vol) {
    if (legs == null || legs.isEmpty()) {
      return null;
    } else {
      Tradable tradable = legs.get(0);
      PriceFormat format = tradable.getPriceFormat();
      if (format instanceof AbstractPriceFormat) {
        AbstractPriceFormat japf = (AbstractPriceFormat)format;
        AbstractPrice p =
            (AbstractPrice)japf.getPriceFor(price, vol, RoundingPreferences.ROUND_NEAREST);
        p.setPriceType(priceType);
        p.setIndicativeFlag(true);
        return p;
      } else {
        return null;
      }
    }
  }

  /**
   * Template path: only index 0 gets the strategy code prepended, so a code "S" with leg code "F"
   * gives contract type "SF". Strikes are set only for the four option leg types. Future legs of a
   * volatility strategy carry delta and price instead of a leg ratio. Every other leg carries its
   * volume ratio and side.
   */
  private Externals getExternalsFor(StrategyLegSpec leg, int index, String strategyCode,
                                    StrategyCategory strategyCategory) {
    LegContract contract = leg.getContract();
    Externals e = new Externals(index, contract.getExchange());
    e.setMaturity(contract.getDateRawString());
    e.setCommodityCode(contract.getCommodity());
    
    LegType legType = contract.getLegType();
    String code = legType.getCode();

    if (index == 0) {
      code = strategyCode + code;
    }
    e.setContractType(code);
    if (legType == LegType.CALL ||
        legType == LegType.PUT ||
        legType == LegType.CALL_WEEKLY ||
        legType == LegType.PUT_WEEKLY) {
      e.setStrike(contract.getStrike());
    }
    Externals.LegSide side = leg.getSide() == BuySellSide.BUY ? Externals.LegSide.BUY_SIDE
                                                              : Externals.LegSide.SELL_SIDE;
    if(strategyCategory == StrategyCategory.VOLATILITY
        && contract.getLegType() == LegType.FUTURE) {
        // Delta is stored scaled by ten, so 25 is sent as 250, and a negative delta is left out
        // entirely.
        if(leg.getDelta() >= 0) {
            e.setDelta(leg.getDelta() * 10, side);
        }
        
        // A null or empty price is not written, so the leg carries no price rather than a blank
        // one.
        if(leg.getPrice() != null && !leg.getPrice().isEmpty()) {
          e.setPrice(leg.getPrice());
        }
    } else {
      e.setLegRatio(leg.getVolumeRatio(), side);
    }
    return e;
  }

  public void createStrategy(int strategyType, int execution, Tradable[] legs)
      throws StrategyException {
    // Uses the strategy type's default ratios, with no deltas or prices.
    int[] ratios = getRatios(strategyType);
    createStrategy(strategyType, execution, legs, null, ratios, null);
  }

  /**
   * Tradable path: the sign of the ratio picks the side, so -2 becomes SELL with ratio 2. If the
   * strategy code lookup throws IOException, the error is logged and leg 0 gets no contract type,
   * but creation still goes ahead. Delta and price are written for futures only when delta is
   * nonzero and price is non-null; the caller's default of -1 passes the delta check.
   */
  private Externals getExternalsFor(JTradable jTradable, int delta, int ratio, String price,
                                    int i, int strategyType) throws StrategyException {

    Externals e = new Externals(i, jTradable.getExchange().getName());
    Externals.LegSide side = Externals.LegSide.BUY_SIDE;
    if (ratio < 0) {
      side = Externals.LegSide.SELL_SIDE;
      ratio = -ratio;
    }
    e.setLegRatio(ratio, side);
    e.setMaturity(jTradable.getExternalMaturityCode());
    JCommodity commodity = jTradable.saraCommodity;
    e.setCommodityCode(commodity.getCommodityCode());
    if (i == 0) { // First leg
      try {
        String code = ExternalIDMgr.instance().getExchangeStrategyCode(
            (JExchange)jTradable.getExchange(), strategyType);
        code += getContractTypeCode(jTradable);
        e.setContractType(code);
      } catch (IOException ex) {
        LOGGER.error("Could not get external id mgr", ex);
      }
    } else { // Second or subsequent leg.. no strategy code needed
      e.setContractType(getContractTypeCode(jTradable));
    }
    if (jTradable.getType() == Tradable.Type.OPTION) {
      JOption jOption = (JOption)jTradable;
      String strike = jOption.getRawStrikeString();
      e.setStrike(strike);
    } else if (jTradable.getType() == Tradable.Type.FUTURE) {
      if (delta != 0 && price != null) {
        e.setDelta(delta);
        e.setPrice(price);        
      }
    }
    return e;
  }

  /**
   * For options, subtype 0 is a call and anything else is a put, with the weekly code "Cw"/"Pw"
   * when the delivery month is a DeliveryWeek. For daily prompts, subtype 1 is "Fr" and others
   * "Fd". Strategies map only for subtype 39. Any other leg throws StrategyException, and because
   * the IOException catch does not trap it, it aborts createStrategy before anything is sent.
   */
  private String getContractTypeCode(Tradable t) throws StrategyException {
    if (t.getType() == Tradable.Type.FUTURE) {
      return "F";
    } else if (t.getType() == Tradable.Type.OPTION) {
      DeliveryMonth month = ((Contract) t).getDeliveryMonth();
      if (month instanceof DeliveryWeek) {
        return t.getSubtype() == 0 ? "Cw" : "Pw";
      } else {
        return t.getSubtype() == 0 ? "C" : "P";
      }
    } else if (t.getType() == Tradable.Type.DAILY_PROMPTS) {
      return t.getSubtype() == 1 ? "Fr" : "Fd";
    } else if (t.getType() == Tradable.Type.STRATEGY
        && t.getSubtype() == 39) {
      return "M";
    }
    throw new StrategyException("Unsupported type of leg");
  }

  /**
   * Copies only tags X1 to X4 into a new leg-0 Externals and wraps it in a one-element array. This
   * lets JTradable.calculateTradableCode treat each leg as a standalone tradable when resolving
   * its reference-data code.
   */
  private Externals[] getExternalsArray(Externals externals) {
    List<String> externalTags = Collections.unmodifiableList(
        Arrays.asList(new String[] {"X1", "X2", "X3", "X4"}));
    Externals result = new Externals(0, new StasMessage(), externals.getExchangeName());
    for (String tag : externalTags) {
      result.getStasMessage().setValue(tag, externals.getStasMessage().getValue(tag));
    }
        
    return new Externals[] { result };
  }
  
  /*
   Creates a strategy from a StrategyTemplate and sends the creation
   message to STAS. For LME legs the contract dates are converted from
   yyyyMMdd to ddMMMyy (rolling prompts TOM, CASH and 3M are kept as they are).
  */
  public void createStrategy(StrategyTemplate template) throws StrategyException {
    // Invalid templates are rejected before any externals are built or any message is sent.
    if (!template.isValid()) {
      throw new StrategyException("Invalid strategy template");
    }

    StringBuilder sb = new StringBuilder();

    // sb collects the per-leg date strings in leg order, with no separator between them.
    List<Externals> externals = getExternalsFromTemplate(template, sb);

    StrategyLegSpec firstLeg = template.getLegs().get(0);
    LegContract contract = firstLeg.getContract();
    // Pipe-delimited list of NG handlers, one entry per leg
    RefDataManager refDataManager = session.getRefDataManager();
    StringBuilder ngHandlerStringBuilder = new StringBuilder();
    // The exchange comes from the first leg and is used to resolve every leg's tradable code.
    Exchange exchange = refDataManager.getExchange(contract.getExchange());
    for (Externals ext : externals) {
      String tradableCode = JTradable.calculateTradableCode(exchange, getExternalsArray(ext));
      Tradable tradable = refDataManager.getTradableFromCode(tradableCode);
      // A separator goes in only once the builder already has text, so three legs where the second
      // is unresolved give "H1|NOT FOUND|H3".
      if (ngHandlerStringBuilder.length() > 0) {
        ngHandlerStringBuilder.append("|");
      }
      if (tradable != null) {
        if (tradable.getNGHandler() != null) {  
          ngHandlerStringBuilder.append(tradable.getNGHandler());
        }
      } else {
        //real tradable code not found from refdata
        ngHandlerStringBuilder.append("NOT FOUND");
      }
    }
    StrategyCreation creation = new StrategyCreation(contract.getExchange(),
        contract.getCommodity(), sb.toString(), ngHandlerStringBuilder.toString(), externals);
    
    session.sendMessage(creation);
  }

  /**
   * The template externals are rebuilt with a null builder, so no date string is made. Legs are
   * matched by leg index, and a count mismatch returns false at once. The &= keeps the loop going
   * after a mismatch, so every leg's externals are cleared. A second call on the same strategy
   * then returns false, because the legs no longer hold externals.
   */
  public boolean compareExternals(Strategy strategy, StrategyTemplate template) {
    List<Externals> templateExternals = getExternalsFromTemplate(template, null);

    int numOfLegs = strategy.getNumberOfLegs();
    if (templateExternals.size() == numOfLegs) {
      boolean externalsEqual = true;
      for (int i = 0; i < numOfLegs; i++) {
        JStrategyLeg leg = (JStrategyLeg) strategy.getLeg(i);
        Externals legExternals = leg.getExternals();
        externalsEqual &= legExternals != null && legExternals.equals(getExternals(templateExternals, i));
        leg.setExternals(null); // Externals have been compared already - no longer needed
      }
      return externalsEqual;
    }
    
    return false;
  }

  /**
   * Linear search by getLegIndex rather than by list position; returns null when no record has
   * that index.
   */
  private Externals getExternals(List<Externals> templateExternals, int index) {
    Externals externals = null;
    for (int i = 0; i < templateExternals.size(); i++) {
      Externals tmpExternals = templateExternals.get(i);
      if (index == tmpExternals.getLegIndex()) {
        externals = tmpExternals;
        break;
      }
    }

    return externals;
  }
  
  /**
   * A null sb means only the externals are wanted. Leg indices follow list order from 0, which is
   * what getExternals later matches against.
   */
  private List<Externals> getExternalsFromTemplate(StrategyTemplate template, StringBuilder sb) {
    List<Externals> externals = new ArrayList<Externals>();
    int i = 0;
    for (StrategyLegSpec leg : template.getLegs()) {
      /** Note that first leg is always 0 */
      Externals e = getExternalsFor(leg, i++, template.getStrategyCode(), 
                                    template.getStrategyCategory());
      externals.add(e);
      // On LME, a CASH leg's maturity is reduced to its first letter after getExternalsFor has set
      // the raw string.
      if (isLMEContract(leg.getContract())) {
        // CASH legs use its first letter as external maturity
        updateExternalMaturityforCash(leg, e);
      }
      if (sb != null) {
        // LME dates are reformatted into the date string.
        if (isLMEContract(leg.getContract())) {
          createLMEContractDateName(leg, sb);
        } else {
          sb.append(leg.getContract().getDateRawString());
        }
      }
    }
    return externals;
  }

  /**
   * Case-insensitive match; the first character keeps its original case, so "cash" gives "c" and
   * "CASH" gives "C".
   */
  private void updateExternalMaturityforCash(StrategyLegSpec leg, Externals e) {
    String dateRawString = leg.getContract().getDateRawString();
    if ("CASH".equalsIgnoreCase(dateRawString)) {
      e.setMaturity(String.valueOf(dateRawString.charAt(0)));
    } 
  }

  /**
   * TOM, CASH and 3M are appended unchanged. Other values are parsed as yyyyMMdd and appended as
   * upper-cased ddMMMyy. A parse failure appends nothing for that leg, so the combined date string
   * simply skips it.
   */
  private void createLMEContractDateName(StrategyLegSpec leg, StringBuilder sb) {
    try {
      // if date comes in as CASH, TOM or 3M
      String contractDateRawString = leg.getContract().getDateRawString();
      if (isLMERollingPromptDateString(contractDateRawString)) { 
        sb.append(contractDateRawString);
      } else {
        Date YYYYMMDD_Date = YYYYMMDD_FORMAT.parse(contractDateRawString);
        String DDMMMYY_Date_String = DDMMMYY_FORMAT.format(YYYYMMDD_Date);
        sb.append(DDMMMYY_Date_String.toUpperCase());
      }
    } catch (ParseException _ex) {
      //if this fails, dont attach an empty date.. 
    }
  }

  private boolean isLMERollingPromptDateString(String date) {
    // Case-insensitive, so "3m" and "3M" both count as rolling prompts.
    return date.equalsIgnoreCase("TOM") ||
        date.equalsIgnoreCase("CASH") ||
        date.equalsIgnoreCase("3M");
  }

  private boolean isLMEContract(LegContract leg) {
    return "LME".equalsIgnoreCase(leg.getExchange());
  }

  /**
   * Missing ratios fall back to the type's defaults, and more legs than ratios is rejected. Deltas
   * and prices are used only when both arrays are non-null and non-empty; they are then read by
   * leg index and must be at least as long as legs. An empty legs array passes the loop and then
   * fails on legs[0].
   */
  public void createStrategy(int strategyType, int execution, Tradable[] legs, int[] deltas,
                             int[] ratios, String[] prices) throws StrategyException {
    if (ratios == null) {
      ratios = getRatios(strategyType);
    }
    if (legs.length > ratios.length) {
      throw new StrategyException("Too many legs for this strategy type");
    }
    int i = 0;
    List<Externals> externals = new ArrayList<Externals>();
    StringBuilder contractDateStringBuilder = new StringBuilder();
    StringBuilder ngHandlerStringBuilder = new StringBuilder();
    for (Tradable t : legs) {
      // One tradable that is not a JTradable aborts the whole request before anything is sent.
      if (!(t instanceof JTradable)) {
        throw new StrategyException("Wrong type of tradable ");
      }
      JTradable jTradable = (JTradable)t;
      int delta = -1;
      String price = null;
      if (deltas != null && prices != null && deltas.length > 0 && prices.length > 0) {
        delta = deltas[i];
        price = prices[i];
      }
      Externals e = getExternalsFor(jTradable, delta, ratios[i], price, i++, strategyType);
      externals.add(e);
      // Leg dates are joined with no separator, the same way as in the template path.
      contractDateStringBuilder.append(jTradable.getDate());
      if (ngHandlerStringBuilder.length() > 0) {
        ngHandlerStringBuilder.append("|");
      }
      if (jTradable.getNGHandler() != null) {
        ngHandlerStringBuilder.append(jTradable.getNGHandler());
      }
    }
    // Exchange and commodity name come from leg 0 only.
    StrategyCreation creation = new StrategyCreation(legs[0].getExchange().getName(),
        ((JTradable)legs[0]).saraCommodity.getName(), contractDateStringBuilder.toString(),
        ngHandlerStringBuilder.toString(), externals);
    session.sendMessage(creation);
  }

  /**
   * Returns null for anything that is not a JTradable. The underlying commodity is set only for
   * options with an underlying that has a commodity. The leg type follows type and subtype: option
   * subtype 0 is a call and 1 a put, with the weekly variants for DeliveryWeek. Any other option
   * subtype, and any unlisted tradable type, throws IllegalArgumentException.
   */
  public LegContract convertTradableToLegContract(Tradable tradable) {
    if (!(tradable instanceof JTradable)) {
      return null;
    }
    JTradable jtradable = (JTradable)tradable;
    LegContract contract = new LegContract();
    contract.setExchange(jtradable.getExchange().getName());
    contract.setExchangeIsoCode(jtradable.getExchange().getISOCode());
    contract.setCommodity(jtradable.getCommodity().getCommodityCode());
    contract.setCommodityName(jtradable.getCommodity().getName());
    if (tradable instanceof Option) {
      Underlying und = ((JOption)tradable).getUnderlying();
      if (und != null && und.getCommodity() != null) {
        contract.setUnderlyingCommodity(und.getCommodity().getCommodityCode());
      }
    }
    // if the tradable is a rolling prompt, use a calculated date
    if (jtradable.getType()==Tradable.Type.DAILY_PROMPTS &&
            jtradable.getSubtype()==1) {
        contract.setDate(getDateForRollingPrompt((DailyPrompts)jtradable));
    } else {
        contract.setDate(jtradable.getExternalMaturityCode());
    }
    if (jtradable.getType() == Tradable.Type.FUTURE) {
      contract.setLegType(LegType.FUTURE);
    } else if (jtradable.getType() == Tradable.Type.OPTION) {
      JOption option = (JOption)tradable;
      contract.setStrike(option.getRawStrikeString());
      DeliveryMonth dm = option.getDeliveryMonth();
      if (dm instanceof DeliveryWeek) {
        if (jtradable.getSubtype() == 0) {
          contract.setLegType(LegType.CALL_WEEKLY);
        } else if (jtradable.getSubtype() == 1) {
          contract.setLegType(LegType.PUT_WEEKLY);
        } else {
          throw new IllegalArgumentException("Unsupported tradable type");
        }
      } else {
        if (jtradable.getSubtype() == 0) {
          contract.setLegType(LegType.CALL);
        } else if (jtradable.getSubtype() == 1) {
          contract.setLegType(LegType.PUT);
        } else {
          throw new IllegalArgumentException("Unsupported tradable type");
        }
      }
    } else if (jtradable.getType() == Tradable.Type.DAILY_PROMPTS) {
      if (jtradable.getSubtype() == 1) {
        contract.setLegType(LegType.ROLLING_PROMPT);
        contract.setDate(jtradable.date);
      } else {
        contract.setLegType(LegType.DAILY_PROMPT);
      }
    } else if (jtradable.getType() == Tradable.Type.STRATEGY) {
      contract.setLegType(LegType.STRATEGY);
    } else if (jtradable.getType() == Tradable.Type.SETTLEMENT) {
      // Settlement subtype 1 is the settlement market; every other subtype maps to the minute
      // market.
      if (jtradable.getSubtype() == 1) {
        contract.setLegType(LegType.SETTLEMENT_MARKET);
      }
      else {
        contract.setLegType(LegType.MINUTE_MARKET);
      }
    } else {
      throw new IllegalArgumentException("Unsupported tradable type");
    }
    return contract;
  }

  /**
   * Starts from the current time in the default calendar and time zone. TOM adds one day, CASH two
   * days and 3m three months, matched case-insensitively; any other value gives today. Calendar
   * months are zero-based, hence the +1. Month and day are zero-padded to two digits, so month
   * index 2 becomes "03" and day 5 becomes "05".
   */
  private String getDateForRollingPrompt(DailyPrompts prompt) {
    Calendar cal = Calendar.getInstance();
    // if TOM then add 1 day, CASH (spot) = add 2 days
    if (prompt.getDate().equalsIgnoreCase("TOM")) {
      cal.add(Calendar.DATE,1);
    } else if (prompt.getDate().equalsIgnoreCase("CASH")) {
      cal.add(Calendar.DATE,2);
    } else if (prompt.getDate().equalsIgnoreCase("3m")) {
      cal.add(Calendar.MONTH,3);      
    }    
    String year = String.valueOf(cal.get(Calendar.YEAR));
    String month = String.valueOf(cal.get(Calendar.MONTH)+1);
    String day = String.valueOf(cal.get(Calendar.DATE));
    if (month.length() < 2) {
      month = "0"+month;  
    }
    if (day.length() < 2) {
      day = "0"+day;    
    }
    // format yyyyMMdd
    return year+month+day;
  }

  /**
   * Handles creation confirmations. It announces "<destination> created" as a success message
   * without a popup. It passes an empty failure reason to strategy-creation observers. start and
   * stop add it to and remove it from the shared static message handler.
   */
  private class StrategyCreationOkListener
      implements StasObjectListener<StasStrategyCreationOk>, JAPIUpdater {

    @Override
    public void newObject(StasStrategyCreationOk object, StasConnection connection) {
      // Reference comparison against the session's current connection, so confirmations arriving
      // on any other connection are ignored.
      if (connection != session.getConnection()) {
        return;
      }
      StringBuilder builder = new StringBuilder(object.getDestination());
      builder.append(" created");
      session.notifyMessageMonitors(
          JMessage.createMessageNoPopup(Message.MessageSeverity.SUCCESS, builder.toString()));
      session.notifyStrategyCreation(new StrategyStasMessage(true, object.getExchange(),
                                                             object.getCommodity(),
                                                             object.getContractDate(), ""));
    }

    @Override
    public void start() {
      StasStrategyCreationOk.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void stop() {
      StasStrategyCreationOk.MESSAGE_HANDLER.removeListener(this);
    }

    @Override
    public StasConnection getConnection() {
      return session.getConnection();
    }
  }

  /**
   * Failure counterpart of the OK listener: the message and the observer notification both carry
   * the failure reason reported by STAS.
   */
  private class StrategyCreationFailedListener
      implements StasObjectListener<StasStrategyCreationFailed>, JAPIUpdater {

    @Override
    public void newObject(StasStrategyCreationFailed object, StasConnection connection) {
      // Drops failures that belong to a different connection than this session's.
      if (connection != session.getConnection()) {
        return;
      }
      StringBuilder builder = new StringBuilder(object.getDestination());
      builder.append(" creation failed. ");
      builder.append(object.getFailureReason());

      session.notifyMessageMonitors(
          JMessage.createMessageNoPopup(Message.MessageSeverity.FAILURE, builder.toString()));
      session.notifyStrategyCreation(new StrategyStasMessage(false, object.getExchange(),
                                                             object.getCommodity(),
                                                             object.getContractDate(),
                                                             object.getFailureReason()));
    }

    @Override
    public void start() {
      StasStrategyCreationFailed.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void stop() {
      StasStrategyCreationFailed.MESSAGE_HANDLER.removeListener(this);
    }

    @Override
    public StasConnection getConnection() {
      return session.getConnection();
    }
  }

  /** Register updaters for the session.  */
  public void registerUpdaters(JSession session) {
    // Each call creates fresh listener instances; both read the connection from this class's own
    // session, not from the parameter.
    session.registerUpdater(new StrategyCreationFailedListener());
    session.registerUpdater(new StrategyCreationOkListener());
  }

 /**
  * Returns only the first character of the exchange strategy code. It returns null when the code
  * is null or empty, or when the lookup throws IOException, which is logged.
  */
 public String getStrategyCode(Strategy strategy) {
    try {
      String code = ExternalIDMgr.instance().getExchangeStrategyCode(
          (JExchange) strategy.getExchange(), strategy.getStrategyType());
      if (code != null && code.length() > 0) {
        return code.substring(0,  1);
      }
    } catch (IOException e) {
      LOGGER.error("Unable to look up strategy code", e);
    }
    return null;
  }
}

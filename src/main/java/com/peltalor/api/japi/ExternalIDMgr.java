package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Exchange;
import com.peltalor.api.Option;
import com.peltalor.api.Strategy;
import com.peltalor.api.Strategy.StrategyCategory;
import com.peltalor.api.StrategyCreator;
import com.peltalor.api.StrategyException;
import com.peltalor.api.StrategySpec;
import com.peltalor.api.Tradable;
import com.peltalor.core.common.strategyval.BundleStrategyLegValidator;
import com.peltalor.core.common.strategyval.CoveredStrategyValidator;
import com.peltalor.core.common.strategyval.FuturesStrategyLegValidator;
import com.peltalor.core.common.strategyval.ImpliedCrushSpreadValidator;
import com.peltalor.core.common.strategyval.InterCommodityValidator;
import com.peltalor.core.common.strategyval.OptionStripStrategyLegValidator;
import com.peltalor.core.common.strategyval.OptionsStrategyValidator;
import com.peltalor.core.common.strategyval.StraddleStripValidatorImpl;
import com.peltalor.core.common.strategyval.StraddleValidator;
import com.peltalor.core.common.strategyval.StrategyLegValidator;
import com.peltalor.core.common.strategyval.StripValidator;
import com.peltalor.stas.Externals;
import com.peltalor.util.SystemPropertyReader;
import com.peltalor.util.reflection.ConstantExposer;
import com.peltalor.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ExternalIDMgr {
	
	private ResourceBundle bundle;
	
	private Logger logger = Logger.getLogger(ExternalIDMgr.class); 
	
	private List<String> unsupportedYet = new ArrayList<String>();
	private List<String> supported = new ArrayList<String>();
	
	private static final int[] TWO_CALLS = new int[]{0,0};
	private static final int[] TWO_PUTS = new int[]{1,1};
	private static final int[] THREE_CALLS = new int[]{0,0,0};
	private static final int[] THREE_PUTS = new int[]{1,1,1};
	
	// Exchange specific adapters, cached by exchange name
	private HashMap<String, ESASpecificAdapter> esasaMap = new HashMap<String, ESASpecificAdapter>();
	
	private static ExternalIDMgr theOneAndOnly;
	
	public static ExternalIDMgr instance() throws IOException {
		if (theOneAndOnly == null) {
			theOneAndOnly = new ExternalIDMgr();
		}
		return theOneAndOnly;			
	}
	
	public void dumpStats() {
		for (String s : unsupportedYet)
			logger.warn("unsupported strategy " + s);
	}
	
	public ExternalIDMgr() throws IOException {
		
		InputStream input =  this.getClass().getClassLoader().getResourceAsStream("externals.ini");
		bundle = new PropertyResourceBundle(input);
	}
	
	public int[] getStrategiesByCategory(JExchange exchange, StrategyCategory category) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		return spec.getStrategiesByCategory(category);
	}
	
	public StrategyCategory[] getStrategyCategories(JExchange exchange, int strategyType) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		return spec.getStrategyCategories(strategyType);
	}
	
	public int[] getStrategyVariableLegs(JExchange exchange, boolean isCME) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		return spec.getStrategyVariableLegs(isCME);
	}
	
	public int getStrategySpecId(StrategySpec fEIDStrategySpec) {
		return specToId.get(fEIDStrategySpec);
	}
	
	public StrategySpec getStrategySpec(int specId) {
		return idToSpec.get(specId);
	}	
	
	public String getCommodityCode(JExchange exchange, String externalID) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		int start = spec.commodityCodeStart;
		int end = getNonZeroEndPoint(externalID, start, spec.commodityCodeLength + spec.commodityCodeStart);
		return externalID.substring(start, end);
	}
	
	public boolean isExchangeConfigured(String exch,String exchISO) {
		try {
			if ( exchISO != null && exchISO.trim().length() > 0 ) {
				String rejectString = bundle.getString(exchISO.toUpperCase());
				return !(rejectString.toLowerCase().equals("reject"));
			}
		} catch (MissingResourceException e) {
			//Nothing
		}
		try {
			if (exch.trim().length() > 0) {
				String rejectString = bundle.getString(exch.toLowerCase());
				return !(rejectString.toLowerCase().equals("reject"));
			}
			return false;
		} catch (MissingResourceException e) {
			//Nothing
		}		
		return true; 
	}
	
	public Tradable.Type getContractType(JExchange exchange, String externalID, boolean firstLeg) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		int start = spec.contractTypeStart;
		if (firstLeg)
			start++;
		int end = getNonZeroEndPoint(externalID, start, spec.contractTypeStart + spec.contractTypeLength);
		String id = externalID.substring(start, end);
		if (externalID.startsWith(ESASpecificAdapter.CFDIdentifier))
			return Tradable.Type.CFD;		
		else if (spec.futureIdentifier.equals(id) || spec.futureQuarterlyIdentifier.equals(id) || spec.futureHalfYearlyIdentifier.equals(id)
				|| spec.futureYearlyIdentifier.equals(id) || spec.futureRollingIdentifier.equals(id))
			return Tradable.Type.FUTURE;
		else if (spec.callOptionIdentifier.equals(id) || spec.putOptionIdentifier.equals(id)
			|| spec.callDailyOptionIdentifier.equals(id) || spec.putDailyOptionIdentifier.equals(id)
			|| spec.callOvernightOptionIdentifier.equals(id) || spec.putOvernightOptionIdentifier.equals(id) 
			|| spec.callWeeklyOptionIdentifier.equals(id) || spec.putWeeklyOptionIdentifier.equals(id))
			return Tradable.Type.OPTION;
		else if (spec.cashIdentifier.equals(id))
			return Tradable.Type.CASH;
		else 
			return Tradable.Type.STRATEGY;
	}
	
	public Tradable.Type getContractType(JExchange exchange, String externalID) {
		return getContractType(exchange, externalID, false);
	}
	
	public int getOptionSubType(JExchange exchange, String externalID) {
		return getOptionSubType(exchange, externalID, false);		
	}
	
	public int getOptionSubType(JExchange exchange, String externalID, boolean firstLeg) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		int start = spec.contractTypeStart;
		if (firstLeg)
			start++;
		int end = getNonZeroEndPoint(externalID, start, spec.contractTypeStart + spec.contractTypeLength);
		if ((spec.callOptionIdentifier.regionMatches(0, externalID, start,end - start))
			|| (spec.callWeeklyOptionIdentifier.regionMatches(0,externalID, start, end - start))
			|| (spec.callDailyOptionIdentifier.regionMatches(0,externalID, start, end - start))
			|| (spec.callOvernightOptionIdentifier.regionMatches(0,externalID, start, end - start)))
			return 0;
		else
			return 1;
	}
	
	
	public Option.OptionType getOptionType(JExchange exchange, String externalID) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		int start = spec.contractTypeStart;
		int end = getNonZeroEndPoint(externalID, start, spec.contractTypeStart + spec.contractTypeLength);
		String id = externalID.substring(start, end);
		Option.OptionType opType = Option.OptionType.STANDARD_OPTION;
		if (spec.callDailyOptionIdentifier.equals(id) || spec.putDailyOptionIdentifier.equals(id))
			opType = Option.OptionType.DAILY_OPTION;
		else if (spec.callOvernightOptionIdentifier.equals(id) || spec.putOvernightOptionIdentifier.equals(id))
			opType = Option.OptionType.OVERNIGHT_OPTION;
		return opType;
	}
	public String getExpiryMonth(JExchange exchange, String externalID) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		int start = spec.expiryStart;
		int end = spec.expiryStart + spec.expiryLength;
		String s = externalID.substring(start, end);
		if (externalID.substring(end, end + 1).equals("W"))
			s = s + externalID.substring(end, end + 2);
		
		return s;
	}
	
	public String getStrikePrice(JExchange exchange, String externalID) { 
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		int start = spec.strikePriceStart;
		int end = getNumberEnd(externalID, start, spec.strikePriceStart + spec.strikePriceLength);
		return externalID.substring(spec.strikePriceStart, end);
	}
	
	public int getRatio(JExchange exchange, String externalID) {
		return getRatioBuySell(exchange, externalID).getFirst(); 
	}
	
	public BuySell getBuySell(JExchange exchange, String externalID) {
		return getRatioBuySell(exchange, externalID).getSecond();
	}
	
	private Pair<Integer, BuySell> getRatioBuySell(JExchange exchange, String externalID) {
		BuySell buySell = null;
		int ratio = 0;
		
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		// parse forward from the start of the ratio field: digits, a space, then the direction
		int i = spec.ratioStart;
		boolean ratioParser = true;	
		char c = '\u0000';
		
		int len = externalID.length();

		loop: for (; i <  len; ++i) {
			c = externalID.charAt(i);
			switch (c) {
			case 'B':
				if (ratioParser) {
					logger.debug("Invalid externals for buysell:" + c);
					break loop;
				} else {
					buySell = BuySell.BUY;
					break loop;
				}
			case 'S':
				if (ratioParser) {
					logger.debug("Invalid externals for buysell:" + c);
					break loop;
				} else { 
					buySell = BuySell.SELL;
					break loop;
				}
			case '1':
				if (!ratioParser) {
					buySell = BuySell.BUY;
					break loop;
				}
			case '2':
				if (!ratioParser) {
					buySell = BuySell.SELL;
					break loop;
				}
			case '0':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if (!ratioParser) {
					logger.debug("Invalid buy sell direction in externals: " + c);  
					break loop;
				} else {
					ratio *= 10;
					ratio += (c - '0');
				}
				break;
			case ' ':
				ratioParser = false;
				break;
			default:
				// control characters end the field without a log entry
				if (c >= ' ') {
					logger.debug("Invalid externals for ratio and/or buy sell: " + c);
				}
				break loop;
			}
		}
		return new Pair<Integer, BuySell>(ratio, buySell);
	}
	
	private int getNonZeroEndPoint(String string, int start, int end) {
		while (end > start && string.charAt(end - 1) <= ' ')
			end--;
		for (int i = start; i < end; i++) 
			if (string.charAt(i) == '\0')
				return i;
		return end;
	}
	
	private int getNumberEnd(String string, int start, int end) {
		char c = string.charAt(start); 
		while ((c >= '0' && c <= '9') && end > start)
			c = string.charAt(++start);
		return start;
	}
	
	// Adapters are created on first use and cached per exchange name
	private synchronized ESASpecificAdapter getESASpecificAdapter(Exchange exchange) {

		String exchgName = exchange.getName();
		ESASpecificAdapter adapter = esasaMap.get(exchgName);
		
		if (adapter == null) {
			String alias = SystemPropertyReader.getJNLPProperty(EXCHANGE_ALIAS_KEY + exchgName , exchgName);
			alias = alias.trim();
			// Fall back to the exchange name if the alias is empty
			if ("".equals(alias)) {
				alias = exchgName;
			}
			
			// Treat LME and XLME and LMECAR as the same.
			if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.LME 
					|| "XLME".equalsIgnoreCase(exchange.getISOCode()) 
					|| "LMECAR".equalsIgnoreCase(exchange.getISOCode())) 
				adapter = new LMESpecificAdapter(exchange.getISOCode());
			else
				adapter = new ESASpecificAdapter(alias, exchange.getISOCode());
			
			esasaMap.put(exchgName, adapter);
		}
		return adapter;
	}

	public int getStrategyType(JExchange exchange, Externals[] externalIDs) {
		ESASpecificAdapter esaa = getESASpecificAdapter(exchange);
		return esaa.getStrategyType(exchange, externalIDs);
	}
	
	public int getStrategyType(JExchange exchange, String[] externals) {
		ESASpecificAdapter esaa = getESASpecificAdapter(exchange);
		return esaa.getStrategyType(externals);
	}

	public String getExchangeStrategyCode(JExchange exchange, int strategyType) {
		ESASpecificAdapter esaa = getESASpecificAdapter(exchange);
		return esaa.getExchangeStrategyCode(strategyType);
	}
	
	private static final String EXCHANGE_ALIAS_KEY = "peltalor.api.exchange.alias.";

	/*
	 * Maps strategy spec IDs to strategy specs
	 */
	private Map<Integer, StrategySpec> idToSpec = new HashMap<Integer, StrategySpec>();
	/*
	 * Reverse lookup of idToSpec
	 */
	private Map<StrategySpec, Integer> specToId = new HashMap<StrategySpec, Integer>();		
	
	private String guessStrategyCode(String extID) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int count = extID.length();
		for (;i < count; i++) {
			char ch = extID.charAt(i);
			if (ch > ' ') {
				sb.append(ch);
			} else {
				break;
			}
		}
		return sb.toString();
	}
	
	public int[] getStrategyTypes(Exchange exchange, StrategyCategory category, List<Tradable> legs) {
		ESASpecificAdapter spec = getESASpecificAdapter(exchange);
		return spec.getStrategyTypes(category, legs);
	}

	public String getStrategyCode(int strategyType, Exchange ex) {
		ESASpecificAdapter spec = getESASpecificAdapter(ex);
		return spec.getStrategyCode(strategyType);
	}
	public int getStrategyTypeFromCode(char code, Exchange ex) {
		ESASpecificAdapter spec = getESASpecificAdapter(ex);
		return spec.getStrategyTypeFromCode(code);
	}
	
	
	private class LMESpecificAdapter extends ESASpecificAdapter {
		LMESpecificAdapter(String isoCode) {
			super("LME", isoCode);
		}
		public int getStrategyType(String externalID) {
			switch (externalID.charAt(0)) {
				case 'Q': 
				case 'E':
					if (externalID.length() > 2 && Character.isLetter(externalID.charAt(2))) {
						return 107;
					} else {
						return 8;
					}
				case 'M':
					return 108;

				default:
					return super.getStrategyType(externalID);
			}
		}
		public int getStrategyType(JExchange exchange, Externals[] externalIDs) {

			String externalID = externalIDs[0].getContractType();
			switch (externalID.charAt(0)) {
				case 'Q': 
				case 'E':
					if (externalID.length() > 2 && Character.isLetter(externalID.charAt(2))) {
						return 107;
					} else {
						return 8;
					}
				case 'M':
					return 108;

				default:
					return super.getStrategyType(exchange, externalIDs);
			}
		}		
	}

	private class ESASpecificAdapter{
		private static final String defaultFutureIdentifier = "F";
		private static final String defaultFutureQuarterlyIdentifier = "Fq";
		private static final String defaultFutureHalfYearlyIdentifier = "Fws";
		private static final String defaultFutureYearlyIdentifier = "Fcal";
		private static final String defaultFutureRollingIdentifier = "R";
		private static final String defaultCallOptionIdentifier = "C";
		private static final String defaultPutOptionIdentifier = "P";
		private static final String defaultCallDailyOptionIdentifier = "Cd";
		private static final String defaultPutDailyOptionIdentifier = "Pd";
		private static final String defaultCallOvernightOptionIdentifier = "Co";
		private static final String defaultPutOvernightOptionIdentifier = "Po";
		private static final String defaultCallWeeklyOptionIdentifier = "Cw";
		private static final String defaultPutWeeklyOptionIdentifier = "Pw";
		private static final String defaultCashIdentifier = "CASH";
		public static final String CFDIdentifier = "CFD";

		private String futureIdentifier = defaultFutureIdentifier;
		private String futureQuarterlyIdentifier = defaultFutureQuarterlyIdentifier;
		private String futureHalfYearlyIdentifier = defaultFutureHalfYearlyIdentifier;
		private String futureYearlyIdentifier = defaultFutureYearlyIdentifier;
		private String futureRollingIdentifier = defaultFutureRollingIdentifier;
		private String callOptionIdentifier = defaultCallOptionIdentifier;
		private String putOptionIdentifier = defaultPutOptionIdentifier;
		private String callDailyOptionIdentifier = defaultCallDailyOptionIdentifier;
		private String putDailyOptionIdentifier = defaultPutDailyOptionIdentifier;
		private String callOvernightOptionIdentifier = defaultCallOvernightOptionIdentifier;
		private String putOvernightOptionIdentifier = defaultPutOvernightOptionIdentifier;
		private String callWeeklyOptionIdentifier = defaultCallWeeklyOptionIdentifier;
		private String putWeeklyOptionIdentifier = defaultPutWeeklyOptionIdentifier;
		private String cashIdentifier = defaultCashIdentifier;
		private static final String CONTRACT_TYPE_START = "CONTRACT_TYPE_START";
		private int contractTypeStart = 0;
		private static final String CONTRACT_TYPE_LEN = "CONTRACT_TYPE_LEN";
		private int contractTypeLength = 2;
		private static final String STRIKE_PRICE_START = "STRIKE_PRICE_START";
		private int strikePriceStart = 33;
		private static final String STRIKE_PRICE_LEN = "STRIKE_PRICE_LEN";
		private int strikePriceLength = 10;
		private static final String COMMODITY_CODE_START = "COMMODITY_CODE_START";
		private int commodityCodeStart = 11;
		private static final String COMMODITY_CODE_LEN = "COMMODITY_CODE_LEN";
		private int commodityCodeLength = 5;
		private static final String EXPIRY_START = "EXPIRY_START";
		private int expiryStart = 22;
		private static final String EXPIRY_LEN = "EXPIRY_LEN";
		private int expiryLength = 6;
		private static final String RATIO_START = "RATIO_START";
		private int ratioStart = 44;
		private static final String RATIO_LENGTH = "RATIO_LENGTH";
		private int ratioLength = 6;
		private static final String BUY_SELL_START = "BUY_SELL_START";
		private int buySellStart = 46;
		private static final String BUY_SELL_LENGTH = "BUY_SELL_LEN";
		private int buySellLength = 0;
		private static final String CALL = "CALL";
		private static final String PUT = "PUT";
		private static final String CALL_DAILY = "CALL_DAILY";
		private static final String PUT_DAILY = "PUT_DAILY";
		private static final String CALL_OVERNIGHT = "CALL_OVERNIGHT";
		private static final String PUT_OVERNIGHT = "PUT_OVERNIGHT";
		private static final String CALL_WEEKLY = "CALL_WEEKLY";
		private static final String PUT_WEEKLY = "PUT_WEEKLY";
		private static final String FUTURE = "FUTURE";
		private static final String FUTURE_QUARTERLY = "FUTURE_QUARTERLY";
		private static final String FUTURE_HALF_YEARLY = "HALF_YEARLY";
		private static final String FUTURE_YEARLY = "FUTURE_YEARLY";
		private static final String FUTURE_ROLLING = "FUTURE_ROLLING";
		private static final String CASH = "CASH";
		private final String ZERO = "0";
		private final String ZERO_C = "0C";
		private final String ZERO_P = "0P";
		
		// Order matters: when several entries match the same code, the first one wins
		// unless the legs tell them apart.
		public StrategyType[] strategyTypes = new StrategyType[] {
			new StrategyType("BUTTERFLY", 3, "BF", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(3)),
			new StrategyType("CONDOR", 17, "WF", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(4)),
			new StrategyType("CALENDAR", 8, "EF", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(2)),
			new StrategyType("CARRY", 107, "EF", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(2)),
			new StrategyType("AVERAGE", 108, "MF", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(2)),
			new StrategyType("CALENDAR2", 8, "?", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(2)),					
			new StrategyType("PACK", 26, "O", getCategoryMask(StrategyCategory.FUTURES),
					new FuturesStrategyLegValidator(4)),
			new StrategyType("PACK_C", 26, "OC", getCategoryMask(StrategyCategory.FUTURES),
					new OptionsStrategyValidator(new int[] { 0, 0, 0, 0 }, false)),
			new StrategyType("PACK_P", 26, "OP", getCategoryMask(StrategyCategory.FUTURES),
					new OptionsStrategyValidator(new int[] { 1, 1, 1, 1 }, false)),
			new StrategyType("BUNDLE", 5, "Y", getCategoryMask(StrategyCategory.FUTURES),
					new BundleStrategyLegValidator()),
			new StrategyType("BUNDLE_F", 5, "YF", getCategoryMask(StrategyCategory.FUTURES),
					new BundleStrategyLegValidator()),
			new StrategyType("STRIP", 39, "MF", getCategoryMask(StrategyCategory.FUTURES),
					new StripValidator()),
			new StrategyType("ICS", 47, "UF", 
					getCategoryMask(StrategyCategory.INTER_COMMODITY), 
					new InterCommodityValidator()),
			new StrategyType("RTS", 63, "Z", null),
			new StrategyType("RTS_F", 63, "ZF", null),
			new StrategyType("PACK_BUTTERFLY", 61,"?", null),
			new StrategyType("PACK_SPREAD", 62, "?", null),
			
			new StrategyType("JELLY_ROLL", 54, "A", getCategoryMask(StrategyCategory.OPTIONS),
					new OptionsStrategyValidator(new int[]{1,0,1,0}, true)),
			new StrategyType("JELLY_ROLL_CALLPUT", 109, "?", getCategoryMask(StrategyCategory.OPTIONS),
					new OptionsStrategyValidator(new int[]{0,1,0,1}, true)),
			new StrategyType("PUT_LADDER_VS_UL_BBS", 27, "?", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(new int[]{1,1,1}, false))),
			new StrategyType("PUT_LADDER_VS_UL_SSB", 82, "aP", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(new int[]{1,1,1}, false))),
			new StrategyType("CALL_LADDER_VS_UL", 28, "aC", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(new int[]{0,0,0}, false))),
		
			new StrategyType("PUT_BUTTERFLY", 2, "BP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1,1}, false)),
			new StrategyType("CALL_BUTTERFLY", 1, "BC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0,0}, false)),
			new StrategyType("BUTTERFLY_VS_UL", 86, "bC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{0,0,0}, false))),
			new StrategyType("BUTTERFLY_VS_UL", 87, "bP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,1,1}, false))),
			new StrategyType("CALL_SPREAD_VS_PUT_VS_UL", 11, "c", getCategoryMask(StrategyCategory.VOLATILITY),
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{0,0,1},false))),
			new StrategyType("PUT_SPREAD", 29, "DP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1}, false)),
			new StrategyType("CALL_SPREAD", 9, "DC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0}, false)),
			new StrategyType("PUT_SPREAD_VS_UL", 32, "dP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,1}, false))),
			new StrategyType("CALL_SPREAD_VS_UL", 12, "dC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{0,0}, false))),
			
			// put c vs put u incl. long/short cal
			new StrategyType("PUT_CAL_SPREAD_VS_UL", 80, "eP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,1}, true), 1)),
			// call c vs call u incl. long/short cal
			new StrategyType("CALL_CAL_SPREAD_VS_UL", 79, "eC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(TWO_CALLS, true) ,1)),
				
			new StrategyType("CALENDAR_PUT_SB", 98, "EP", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(TWO_PUTS, true)),
			new StrategyType("CALENDAR_CALL_SB", 99, "EC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0}, true)),
			new StrategyType("PUT_CAL_SPREAD_VS_BS_UL", 104, "?", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
										new OptionsStrategyValidator(TWO_PUTS, true), 2)),
			new StrategyType("CALL_CAL_SPREAD_VS_BS_UL", 105, "?", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(TWO_CALLS, true), 2)),
			new StrategyType("CALENDAR_PUT_BS", 6, "?", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(TWO_PUTS, true)),
			new StrategyType("CALENDAR_CALL_BS", 7, "?", getCategoryMask(StrategyCategory.OPTIONS), 
			        new OptionsStrategyValidator(TWO_CALLS, true)),
			new StrategyType("DIAGONAL_CALENDAR_PUT", 21, "FP", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(TWO_PUTS, true)),
			new StrategyType("DIAGONAL_CALENDAR_CALL", 20, "FC", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(TWO_CALLS, true)),
			new StrategyType("DIAGONAL_CALENDAR_CALL_VS_UL", 48, "fC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(TWO_CALLS, true))),
			new StrategyType("DIAGONAL_CALENDAR_PUT_VS_UL", 49, "fP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(TWO_PUTS, true))),
			new StrategyType("GUTS", 22, "G", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{0,1}, false)),
			new StrategyType("GUTS_VS_UL", 58, "gC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{0,1}, false))),
			new StrategyType("2x1_PUT_BS", 42, "?", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1}, false)),
			new StrategyType("2x1_CALL_BS", 41, "?", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0}, false)),
			new StrategyType("2x1_PUT_SB", 100, "HP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(TWO_PUTS, false)),
			new StrategyType("2x1_CALL_SB", 101, "HC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0}, false)),
			new StrategyType("1x3_CALL", 68, "HC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0}, false)),
			new StrategyType("2x3_CALL", 70, "HC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0}, false)),
			new StrategyType("1x3_PUT", 69, "HP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1}, false)),
			new StrategyType("2x3_PUT", 35, "HP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1}, false)),

			
			new StrategyType("2x1_PUT_VS_UL", 60, "hP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,1}, false))),
			new StrategyType("2x1_CALL_VS_UL", 59, "hC", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(
					new OptionsStrategyValidator(new int[]{0,0}, false))),
			new StrategyType("1x3_PUT_VS_UL", 93, "hP", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(
					new OptionsStrategyValidator(new int[]{1,1}, false))),
			new StrategyType("1x3_CALL_VS_UL", 92, "hC", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(
					new OptionsStrategyValidator(new int[]{0,0}, false))),
			new StrategyType("2x3_PUT_VS_UL", 95, "hP", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(
					new OptionsStrategyValidator(new int[]{1,1}, false))),
			new StrategyType("2x3_CALL_VS_UL", 94, "hC", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(
					new OptionsStrategyValidator(new int[]{0,0}, false))),


					
			new StrategyType("IRON_BUTTERFLY", 23, "I", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{1,1,0,0}, false)),
			new StrategyType("IRON_BUTTERFLY_VS_UL", 55, "iP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,1,0,0}, false))),
			new StrategyType("COMBO", 13, "J", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{1,0}, false)),
			new StrategyType("COMBO_C", 13, "JC", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{0,1}, false)),
			new StrategyType("COMBO_VS_UL", 14, "j", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{0,1}, false))),
			new StrategyType("STRANGLE", 38, "K", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{1,0}, false)),
			new StrategyType("STRANGLE_VS_UL", 81, "k", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,0}, false))),									
			
			new StrategyType("PUT_LADDER_BSS", 25, "?", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1,1}, false)),
			new StrategyType("PUT_LADDER_SSB", 106, "LP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{1,1,1}, false)),
			new StrategyType("CALL_LADDER", 24, "LC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,0,0}, false)),
			
			new StrategyType("STRIP_CALL", 66, "MC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionStripStrategyLegValidator(0)),
			new StrategyType("STRIP_PUT", 67, "MP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionStripStrategyLegValidator(1)),
					
			//calendar straddles
			new StrategyType("STRADDLE_CAL", 36, "N", getCategoryMask(StrategyCategory.OPTIONS), 
									new StraddleStripValidatorImpl()),			

			// "diag (+cal)"  straddle vs underlying
			new StrategyType("STRADDLE_CAL_VS_UL", 56, "n", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,0,1,0}, true),2)),

			new StrategyType("DIAGONAL_STRADDLE_SB", 19, "P", getCategoryMask(StrategyCategory.OPTIONS), 
									new StraddleStripValidatorImpl()),
			new StrategyType("DIAGONAL_STRADDLE_BS", 111, "?", getCategoryMask(StrategyCategory.OPTIONS), 
					new StraddleStripValidatorImpl()),

			new StrategyType("PUT_SPREAD_VS_CALL_VS_UL", 31, "p", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1,1,0}, false))),
			
			// "diag (+cal)"  straddle vs underlying
			new StrategyType("DIAGONAL_STRADDLE_CAL_VS_UL", 57, "q", getCategoryMask(StrategyCategory.VOLATILITY), 
					new StraddleStripValidatorImpl(true)),

			new StrategyType("SYNTHETIC_UL", 64, "r", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,1}, false)),
			new StrategyType("RISK_REVERSE", 65, "?", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(new int[]{0,1}, false)),
			new StrategyType("CONV_REV", 18, "RC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(new OptionsStrategyValidator(new int[]{0,1}, false))),									
			new StrategyType("STRADDLE", 33, "S", getCategoryMask(StrategyCategory.OPTIONS), 
					new StraddleValidator(false)),

			new StrategyType("STRADDLE_VS_UL", 34, "s", getCategoryMask(StrategyCategory.VOLATILITY), 
					new StraddleValidator(true)),
					
			new StrategyType("CALL_CONDOR_VS_UL", 88, "tC", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(new int[]{0,0,0,0}, false))),
			new StrategyType("PUT_CONDOR_VS_UL", 89, "tP", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(new int[]{1,1,1,1}, false))),

			new StrategyType("VOLATILITY_PUT", 44, "VP", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{1}, false))),
			new StrategyType("VOLATILITY_CALL", 43, "VC", getCategoryMask(StrategyCategory.VOLATILITY), 
									new CoveredStrategyValidator(
									new OptionsStrategyValidator(new int[]{0}, false))),			
			new StrategyType("IRON_CONDOR_VS_UL", 52, "v", getCategoryMask(StrategyCategory.VOLATILITY), null),
			
			new StrategyType("PUT_CONDOR", 15, "WP", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(1,4, false)),
			new StrategyType("CALL_CONDOR", 16, "WC", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(0,4, false)),
			new StrategyType("IRON_CONDOR", 51, "wP", getCategoryMask(StrategyCategory.OPTIONS),
					new OptionsStrategyValidator(new int[]{1,1,0,0}, false)),
			new StrategyType("BOX", 4, "X", getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{0,1,1,0}, false)),
			new StrategyType("CALL_SPREAD_VS_PUT", 10, "x",getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{0,0,1}, false)),
			new StrategyType("PUT_SPREAD_VS_CALL", 30, "y",getCategoryMask(StrategyCategory.OPTIONS), 
									new OptionsStrategyValidator(new int[]{1,1,0}, false)),
			
			new StrategyType("STRADDLE_VS_STRIKE", 37, "z",getCategoryMask(StrategyCategory.OPTIONS),
									new OptionsStrategyValidator(new int[]{1,0,-1}, false)),
			new StrategyType("STRADDLE_VS_STRIKE_CALLPUT", 110, "?",getCategoryMask(StrategyCategory.OPTIONS),
				new OptionsStrategyValidator(new int[]{0,1,-1}, false)),
			
			new StrategyType("GENERIC", 71, "0", 
					getCategoryMasks(new StrategyCategory[] {StrategyCategory.OPTIONS, StrategyCategory.VOLATILITY}), ANYTHING),
			new StrategyType("CONDITIONAL_CURVE_C", 72, "1C", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(TWO_CALLS, false)),
			new StrategyType("CONDITIONAL_CURVE_P", 102, "1P", getCategoryMask(StrategyCategory.OPTIONS), 
					new OptionsStrategyValidator(TWO_PUTS, false)),
			new StrategyType("CALL_DOUBLE", 74, "2C", getCategoryMask(StrategyCategory.OPTIONS),
					new OptionsStrategyValidator(TWO_CALLS, false)),
			new StrategyType("PUT_DOUBLE", 75, "2P", getCategoryMask(StrategyCategory.OPTIONS),
					new OptionsStrategyValidator(TWO_PUTS, false)),
			new StrategyType("MONTH_VS_PACK", 76, "3", getCategoryMask(StrategyCategory.FUTURES), null),
			new StrategyType("DOUBLE_BUTTERFLY", 77, "4", getCategoryMask(StrategyCategory.FUTURES), null),
			new StrategyType("BUNDLE_SPREAD", 78, "5F", getCategoryMask(StrategyCategory.FUTURES), null),
			new StrategyType("STRADDLE_STRIP", 73, "M", getCategoryMask(StrategyCategory.OPTIONS), 
					new StraddleStripValidatorImpl()),
			new StrategyType("STRIP_C_VS_U", 96, "6C", getCategoryMask(StrategyCategory.VOLATILITY),
					new OptionStripStrategyLegValidator(0, true)),
			new StrategyType("STRIP_P_VS_U", 97, "6P", getCategoryMask(StrategyCategory.VOLATILITY),
					new OptionStripStrategyLegValidator(1, true)),
			new StrategyType("GEN_VS_U", 83, "7", getCategoryMask(StrategyCategory.VOLATILITY), ANYTHING),
			new StrategyType("COND_CURVE_VS_U_C", 84, "8C", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(TWO_CALLS, false))),
			new StrategyType("COND_CURVE_VS_U_P", 103, "8P", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(TWO_PUTS, false))),
			new StrategyType("STRAD_STRIP_VS_U", 85, "9", getCategoryMask(StrategyCategory.VOLATILITY),
					new StraddleStripValidatorImpl(true)),
			new StrategyType("PUT_DOUBLE_VS_U", 91, "uP", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(TWO_PUTS, false))),
			new StrategyType("CALL_DOUBLE_VS_U", 90, "uC", getCategoryMask(StrategyCategory.VOLATILITY), 
					new CoveredStrategyValidator(new OptionsStrategyValidator(TWO_CALLS, false))),
			
			new StrategyType("IMPLIED_CRUSH_SPREAD", 112, "?", 
					getCategoryMask(StrategyCategory.INTER_COMMODITY), new ImpliedCrushSpreadValidator()),
					
			new StrategyType("PUT_SKINNY_BUTTERFLY", 2000, "BP", getCategoryMask(StrategyCategory.OPTIONS), 
					new ImpliedCrushSpreadValidator()),
			new StrategyType("CALL_SKINNY_BUTTERFLY", 2001, "BC", getCategoryMask(StrategyCategory.OPTIONS), 
					new ImpliedCrushSpreadValidator())
									
			};		
		
		public int getCategoryMask(StrategyCategory category) {
			return 1 << category.ordinal();
		}
		
		public int getCategoryMasks(StrategyCategory[] categories) {
			int finalMask = 0;
			for (StrategyCategory sc : categories) {
				finalMask |= getCategoryMask(sc);
			}
			return finalMask;
		}
		
		private class StrategyType {
			private String code;
			public int strategyType;
			public String bundleKey;
			private StrategyLegValidator validator;
			private int categoryMask;
			
			
			public StrategyType(String bundleKey, int strategyType, String defaultCode,
					StrategyLegValidator validator){
				this(bundleKey, strategyType, defaultCode, (1 << StrategyCategory.values().length) - 1, validator);
			}
			public StrategyType(String bundleKey, int strategyType, String defaultCode,
					int categoryMask,
					StrategyLegValidator validator){
				this.bundleKey = bundleKey;
				this.strategyType = strategyType;
				this.code = defaultCode;
				this.categoryMask = categoryMask;
				this.validator = validator;
			}
			
			public boolean supportsCategory(StrategyCategory category) {
				return (categoryMask & 1 << category.ordinal()) != 0;
			}
			public void read(String exchangeName, String exchangeCode) {
				try {
					code = getStringValue(exchangeName, exchangeCode, bundleKey, code);
				} catch (MissingResourceException nre) {
					// Nothing.
				}
			}
			
			public boolean canBeCreatedWith(List<Tradable> legs){
				if (validator == null)
					return false; 
				return validator.acceptLegs(legs);
			}
			
			public boolean matches(String defaultCode) {
				if (this.code.equals(defaultCode)) {
					return true;
				} else {
					int length = this.code.length();
					if (defaultCode.length() < length) {
						return false;
					} else {
						return defaultCode.substring(0, length).equals(this.code);
					}
				}
			}
		}

		private String exchangeName;

		ESASpecificAdapter(String alias, String isoCode) {
			exchangeName = alias.toLowerCase();
			
			// Now we have both the alias and the iso code for the exchange.
			contractTypeStart = getIntValue(exchangeName, isoCode, CONTRACT_TYPE_START,
					contractTypeStart);
			contractTypeLength = getIntValue(exchangeName, isoCode, CONTRACT_TYPE_LEN,
					contractTypeLength);
			strikePriceStart = getIntValue(exchangeName, isoCode, STRIKE_PRICE_START,
					strikePriceStart);
			strikePriceLength = getIntValue(exchangeName, isoCode, STRIKE_PRICE_LEN,
					strikePriceLength);
			commodityCodeStart = getIntValue(exchangeName, isoCode, COMMODITY_CODE_START,
					commodityCodeStart);
			commodityCodeLength = getIntValue(exchangeName, isoCode, COMMODITY_CODE_LEN,
					commodityCodeLength);
			expiryStart = getIntValue(exchangeName, isoCode, EXPIRY_START, expiryStart);
			expiryLength = getIntValue(exchangeName, isoCode, EXPIRY_LEN, expiryLength);
			ratioStart = getIntValue(exchangeName, isoCode, RATIO_START, ratioStart);
			ratioLength = getIntValue(exchangeName, isoCode, RATIO_LENGTH, ratioLength);
			buySellStart = getIntValue(exchangeName, isoCode, BUY_SELL_START, buySellStart);
			buySellLength = getIntValue(exchangeName, isoCode, BUY_SELL_LENGTH, buySellLength);
			callOptionIdentifier = getStringValue(exchangeName, isoCode, CALL,
					callOptionIdentifier);
			putOptionIdentifier = getStringValue(exchangeName, isoCode, PUT, putOptionIdentifier);
			callDailyOptionIdentifier = getStringValue(exchangeName, isoCode, CALL_DAILY,
					callDailyOptionIdentifier);
			putDailyOptionIdentifier = getStringValue(exchangeName, isoCode, PUT_DAILY,
					putDailyOptionIdentifier);
			callOvernightOptionIdentifier = getStringValue(exchangeName, isoCode,
					CALL_OVERNIGHT, callOvernightOptionIdentifier);
			putOvernightOptionIdentifier = getStringValue(exchangeName, isoCode, PUT_OVERNIGHT,
					putOvernightOptionIdentifier);
			callWeeklyOptionIdentifier = getStringValue(exchangeName, isoCode, CALL_WEEKLY,
					callWeeklyOptionIdentifier);
			putWeeklyOptionIdentifier = getStringValue(exchangeName, isoCode, PUT_WEEKLY,
					putWeeklyOptionIdentifier);
			futureIdentifier = getStringValue(exchangeName, isoCode, FUTURE, defaultFutureIdentifier);
			futureQuarterlyIdentifier = getStringValue(exchangeName, isoCode, FUTURE_QUARTERLY,
					defaultFutureQuarterlyIdentifier);
			futureHalfYearlyIdentifier = getStringValue(exchangeName, isoCode,
					FUTURE_HALF_YEARLY, defaultFutureHalfYearlyIdentifier);
			futureYearlyIdentifier = getStringValue(exchangeName, isoCode, FUTURE_YEARLY,
					defaultFutureYearlyIdentifier);
			futureRollingIdentifier = getStringValue(exchangeName, isoCode, FUTURE_ROLLING,
					defaultFutureRollingIdentifier);
			cashIdentifier = getStringValue(exchangeName, isoCode, CASH, defaultCashIdentifier);
			// strategies
			for (StrategyType strategyType : strategyTypes) {
				strategyType.read(exchangeName, isoCode);
			}
		}
		
		public int getStrategyType(String[] externals) {
			int strategyType = getStrategyType(externals[0]);
			// a strip containing both calls and puts is a straddle strip
			if (strategyType == 66 
					|| strategyType == 67) {
				int calls = 0;
				int puts = 0;
				for (String leg : externals) {
					try {
						char c0 = leg.charAt(0);
						char c1 = leg.charAt(1);
						
						switch (c0) {
							case 'C' :
							{
								++calls;
							}
							break;
							case 'M' :
							{
								if (c1 == 'P') ++puts;
								else if (c1 == 'C') ++calls;
							}
							break;
							case 'P' :
							{
								++puts;
							}
							break;
						}
					} catch (Throwable t) {
						//Not important
					}
				}
				if (calls*puts != 0) {
					strategyType = 73;
				}
			}
			return strategyType;
		}
		
		
		public int getStrategyType(JExchange ex, Externals[] externals) {
			if (externals == null || externals.length == 0)
				return 0;
			String extID = guessStrategyCode(externals[0].getContractType());
			StrategyCreator sc = ex.getSession().getStrategyCreator();
			
			ArrayList<StrategyType> stl = new ArrayList<StrategyType>();
			for (StrategyType st : strategyTypes) {
				if (st.matches(extID)) {
					// several entries may share a code; the legs are checked below to tell them apart
					if (!supported.contains(extID)) {
						supported.add(extID);
						if (logger.isDebugEnabled()) {
							String stDebugName = ConstantExposer.get_public_static_final_int_Name(Strategy.class, st.strategyType);
							logger.debug("supported: " + stDebugName + " -> " + st.strategyType);
						}
					}
					stl.add(st);
				}
			}
			
			// Only one valid type
			if (stl.size() == 1) {
				return stl.get(0).strategyType;
			} else {
				for (StrategyType st : stl) {
					try {
						int[] ratios = sc.getRatios(st.strategyType);
						
						// variable length strategies accept any leg count within their min/max ratios
						boolean isAccepted = false;
						if (sc.isVariableLength(st.strategyType)
								&& externals.length >= sc.getMinRatios(st.strategyType).length
								&& externals.length <= sc.getMaxRatios(st.strategyType).length) {
							// accepted
							isAccepted = true;
						}
						
						if (ratios.length == externals.length || isAccepted) {
							boolean matched = true;
							for (int i = 0; i < externals.length; i++) {
								// delta legs are not compared by ratio
								boolean isDelta = externals[i].getDelta() / 10 >= 1;
								if (!isDelta && Math.abs(ratios[i]) != Math.abs(externals[i].getLegRatio())) {
									matched = false;
									break;
								}
							}
							if (matched) {
								return st.strategyType;
							}
						}
					} catch (StrategyException e) {
						logger.error(e.getMessage());
					}
				}
				//Still didn't find, log only once
				if (!unsupportedYet.contains(extID)) {
					unsupportedYet.add(extID);
					logger.warn("Strategy type  of " + extID + " could not be interpreted on " + exchangeName);
				}
				return 0;
			}
		}

		@Deprecated
		public int getStrategyType(String extID) {
			
			extID = guessStrategyCode(extID);
			
			for (StrategyType st : strategyTypes) {
				if (st.matches(extID)) {
					if (!supported.contains(extID)) {
						supported.add(extID);
						if (logger.isDebugEnabled()) {
							String stDebugName = ConstantExposer.get_public_static_final_int_Name(Strategy.class, st.strategyType);
							logger.debug("supported: " + stDebugName + " -> " + st.strategyType);
						}
					}
					return st.strategyType;
				}
			}
			
			//Still didn't find, log only once
			if (!unsupportedYet.contains(extID)) {
				unsupportedYet.add(extID);
				logger.warn("Strategy type  of " + extID + " could not be interpreted on " + exchangeName);
			}
			return 0;
		}
		
		public StrategyCategory[] getStrategyCategories(int strategyType) {
			
			List<StrategyCategory> categories = new ArrayList<StrategyCategory>();
			for (StrategyType st : strategyTypes) {
				if (st.strategyType == strategyType) {
					for (StrategyCategory sc : StrategyCategory.values()) {
						if (st.supportsCategory(sc)) {
							categories.add(sc);
						}
					}
				}
			}
			return categories.toArray(new StrategyCategory[0]);
		}

		public String getExchangeStrategyCode(int strategyType) {
			
			String result = null; 
			for (int i = 0, s = strategyTypes.length; i < s; i++) {
				StrategyType st = strategyTypes[i];
				if (st.strategyType == strategyType) {
					result = st.code;
					break;
				}
			}
			
			if (result != null && result.length() > 1) {
				result = result.substring(0, 1);
			}
			
			return result;
		}
	
		private String getStringValue(String exchangeName, String exchangeCode, String key,
				String defaultValue) {
			try {
				return bundle.getString(exchangeCode.toUpperCase() + "." + key);
			} catch (MissingResourceException nfe) {
				try {
					return bundle.getString(exchangeName.toLowerCase() + "." + key);
				} catch (MissingResourceException nfe2) {
					return defaultValue;
				}
			}
		}
	
		private int getIntValue(String exchangeName, String exchangeCode, String key, int defaultValue) {
			try {
				String value = bundle.getString(exchangeCode.toUpperCase() + "." + key);
				return Integer.parseInt(value.trim());
			} catch (MissingResourceException nfe) {
				try {
					String value = bundle.getString(exchangeName.toLowerCase() + "." + key);
					return Integer.parseInt(value.trim());
				} catch (MissingResourceException nfe2) {
					return defaultValue;
				}
			}
		}

		private int[] variableLegs = new int[] { 39, 40,
				5, 78, 56,
				57, 14 };
		private int[] variableLegsCME = new int[] { 39, 40,
				5, 78, 56,
				57, 14 };

		public int[] getStrategyTypes(StrategyCategory category, List<Tradable> legs) {
			List<Integer> list = new ArrayList<Integer>();
			
			StrategyCategory alternativeCat = null;
			if (category == StrategyCategory.VOLATILITY) {
				alternativeCat = StrategyCategory.LOCKED;
			}

			for (StrategyType st : strategyTypes) {
				if (st.canBeCreatedWith(legs) && (
						st.supportsCategory(category) 
					 || (alternativeCat != null && st.supportsCategory(alternativeCat))) 
				  	&& !st.code.equals("?")) {
					list.add(st.strategyType);
				}
			}

			int[] categoryList = new int[list.size()];

			for (int i = categoryList.length; --i >= 0;) {
				categoryList[i] = list.get(i);
			}
		
			return categoryList;
		}

		public String getStrategyCode(int strategyType) {
			
			for (StrategyType st : strategyTypes) {
				if (st.strategyType == strategyType) {
					return st.code;
				}
			}
			return "E";
		}
		public int getStrategyTypeFromCode(char code) {
			for (StrategyType st : strategyTypes) {
				if (st.code.charAt(0) == code) {
					return st.strategyType;
				}
			}
			return 0;
		}

		public int[] getStrategiesByCategory(StrategyCategory category) {
				List<Integer> list = new ArrayList<Integer>();

				for (StrategyType st : strategyTypes) {
					if (st.supportsCategory(category)) {
						list.add(st.strategyType);
					}
				}

				int[] categoryList = new int[list.size()];

				for (int i = categoryList.length; --i >= 0;) {
					categoryList[i] = list.get(i).intValue();
				}
			
				return categoryList;
		}
		

		public int[] getStrategyVariableLegs(boolean isCME) {
			return isCME ? variableLegsCME : variableLegs;
		}
		
	}

	
	private static final StrategyLegValidator ANYTHING = new StrategyLegValidator(2, 16) {
		
		@Override
		protected boolean checkFirstLeg(Tradable tradable) {
			return true;
		}

		@Override
		protected boolean checkAllLegs(List<Tradable> tradables) {
			return true;
		}
		
	};
	
}

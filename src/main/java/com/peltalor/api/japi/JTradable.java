/*
 * Holds one tradable contract date and its live market state: prices keyed by integer price type,
 * per-price queues of counterparty orders, RFQ volumes, block trade volumes, market status and
 * expiry status. Contract-date messages reach the nested updaters. These either build new
 * instances through a shared builder and register them in a static map keyed by their externals,
 * or repopulate existing ones; delete messages mark them expired. Feed updates arrive through
 * setPrice and the counterparty-order methods, which store the data and then notify price,
 * counterparty-order, status and property-change listeners. Adding a price listener of either kind
 * queues a feed subscription, and removing the last listener of both kinds queues an
 * unsubscription.
 */
package com.peltalor.api.japi;

import com.peltalor.api.AtBest;
import com.peltalor.api.BlockTradeVolume;
import com.peltalor.api.BuySell;
import com.peltalor.api.BuyingPower;
import com.peltalor.api.Contract;
import com.peltalor.api.CounterpartyOrderListener;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.Option;
import com.peltalor.api.OrderException;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceListener;
import com.peltalor.api.PriceMessageEvent;
import com.peltalor.api.PriceMessageListener;
import com.peltalor.api.Priceable;
import com.peltalor.api.RFQ;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.StatusEvent;
import com.peltalor.api.StatusListener;
import com.peltalor.api.TotalPositionListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TradableComparator;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.TraderPositionListener;
import com.peltalor.api.common.BackgroundTask;
import com.peltalor.api.common.CounterpartyOrder;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.api.common.NameTranslator;
import com.peltalor.api.common.PriceHelper;
import com.peltalor.api.common.PriceSignature;
import com.peltalor.api.common.StartOfDayPositionAdjustment;
import com.peltalor.api.common.SubscriptionBackgroundTask;
import com.peltalor.api.common.prices.AbstractPrice;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.api.common.prices.MarketPrice;
import com.peltalor.api.common.prices.RestrictedPriceImpl;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.api.pdd.PDDFeed;
import com.peltalor.msghandler.ClientPriceFeed;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.STASOptionGroup;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.util.Disposable;
import com.peltalor.util.GUID;
import com.peltalor.util.PropertyChangeSupportEx;
import com.peltalor.util.SystemPropertyReader;
import com.peltalor.util.Validator;
import com.peltalor.util.config.Config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * Subclasses must supply the contract-type-specific short name and may override link. The price,
 * order, RFQ and expiry handling all lives here. The superclass's property-change support carries
 * the "ExpiryStatus", "shortDisplayName", "AtBestBid" and "AtBestOffer" events.
 */
public abstract class JTradable extends PropertyChangeSupportEx implements Contract, Priceable, ExpiryDelegate,
		GUIDDelegate, Disposable {
	/** System property used to enable caching of externals*/
	public static final String CACHE_EXTERNALS_PROPERTY = "CACHE_EXTERNALS";

	/**
	 * getPricesMap returns this map in place of the real one when the session user may not see
	 * market data. Its get returns the same restricted price for every key, so readers receive
	 * that price object rather than null.
	 */
	private static final Map<Integer, AbstractPrice> NO_PRICES = new HashMap<Integer, AbstractPrice>() {
		private RestrictedPriceImpl PRICE = new RestrictedPriceImpl();

		@Override
		public AbstractPrice get(final Object key) {
			return PRICE;
		}
	};

	/**
	 * Supplies the CONTRACT_SESSION_CODE text that appendContractType puts into tradable codes.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(
			"com.peltalor.api.common.api_common_resources");
	private static final Logger LOGGER = Logger.getLogger(JTradable.class);

	/**
	 * Shared by every instance and session, it maps the key built by getExtKey to the tradable
	 * created for it. createContract fills it, TradableExpiryStatusListener prunes PURGED entries,
	 * and ContractDateUpdater.stop clears it.
	 */
	private static final HashMap<String, JTradable> EXT_CONTRACT_MAP = new HashMap<String, JTradable>();

	/**
	 * One comparator instance serves every compareTo call.
	 */
	private static final TradableComparator COMPARATOR = new TradableComparator();

	/**
	 * Cached full name. While it is null, getFullDisplayName composes the name from the commodity
	 * name and the short name on each call.
	 */
	protected String fullDisplayName;

	protected String date;

	/**
	 * The commodity record that owns this date. Its futures tick settings are the fallback for the
	 * price format, and it is sent every price event whose change flags intersect 0x30.
	 */
	protected JCommodity saraCommodity;

	protected JExchange exchange;

	/**
	 * Both dates are copied from the contract message in populate, so a repopulate replaces them.
	 */
	protected Date expiryDate;
	protected Date lastTradeDate;

	protected String code;

	/**
	 * Computed from the legs only when Config.isFixGateway() is true; otherwise it stays null.
	 */
	protected String tradableCode;
	protected JDeliveryMonth month;

	/**
	 * Created on the first add. The counts in both lists decide when removal queues an
	 * unsubscription from the feed.
	 */
	private EventListenerList priceListeners;
	private EventListenerList priceMessageListeners;
	private Set<CounterpartyOrderListener> coListeners;

	/**
	 * Hashmap of price types and Price objects
	 */
	private Map<Integer, AbstractPrice> prices;
	/*
	 * these instances are not synchronized themselves;
	 * access to them is guarded by the counterparty order lock
	 */
	private TreeMap<AbstractPrice, List<CounterpartyOrder>> nonaggregatedBuyOrders;
	/**
	 * Sell-side counterpart of the buy map. Both maps are keyed by the parsed price, so lookups
	 * rely on AbstractPrice ordering and equality. Each value is the queue of orders at that
	 * level, and the update methods address it with one-based positions.
	 */
	private TreeMap<AbstractPrice, List<CounterpartyOrder>> nonaggregatedSellOrders;
	/**
	 * setAtBest replaces both lists with fresh copies, so the lists reported to listeners are not
	 * the caller's own lists.
	 */
	private List<AtBest> atBestOffers;
	private List<AtBest> atBestBids;
	private String atBestLastBuyer;
	private String atBestLastSeller;

	/**
	 * Change time of the last accepted RFQ. addRFQ ignores an RFQ that carries exactly this time.
	 */
	private Date lastChangeTime;

	/**
	 * Raw externals, five fields per leg, filled only when the CACHE_EXTERNALS system property is
	 * true.
	 */
	private String[][] externals;

	/**
	 * Contains a list of Prices, one for each of the last trades (most recent first)
	 */
	private DefaultListModel lastPrices;

	/**
	 * Last RFQ volume per type and side; getLastRFQVolume reads null as 0. This field takes RFQ
	 * types other than INDICATIVE and TRADABLE, and it is also the default returned for a side
	 * that matches no branch.
	 */
	private Integer lastRFQVolume;
	private Integer lastRFQIndicativeBuyVolume;
	private Integer lastRFQIndicativeSellVolume;
	private Integer lastRFQIndicativeBothVolume;
	private Integer lastRFQTradableBidVolume;
	private Integer lastRFQTradableSellVolume;
	private Integer lastRFQTradableBothVolume;
	private Integer lastRFQTradableCrossVolume;
	/**
	 * Latest cumulative block trade for each type, filled by setBlockTrade.
	 */
	private HashMap<BlockTradeVolume.Type, BlockTradeVolume> blockTradeVolumes;
	/**
	 * Bitmap of the block trade types received so far, carried on every price event built in
	 * firePriceEvent.
	 */
	private Integer changeInBlockTrade;

	/**
	 * Null until the first setStatus, so getMarketStatusCode reports -1 and any first status
	 * counts as a change.
	 */
	private Integer statusCode;
	private String statusString;
	private List<StatusListener> statusListeners;

	private GUID guid;
	private Double marginPerLot;

	private boolean esaTemplate;
	/**
	 * Starts VALID, is reset to VALID by populate, and otherwise changes only through the
	 * transition rules in setExpiryStatus.
	 */
	private ExpiryStatus expiryStatus = ExpiryStatus.VALID;

	private AbstractPriceFormat priceFormat;

	/**
	 * Recomputed on each type-25 update: true only when that update's volume differs from the
	 * previous stored volume.
	 */
	private boolean totalVolChanged;

	/**
	 * Price types whose latest price carried the session's current age count. processStalePrices
	 * walks this set and prunes it.
	 */
	private ConcurrentSkipListSet<Integer> recentPriceChanges;

	/**
	 * Takes the value of lastPriceUpdateTime whenever the type-25 volume changes, so it trails the
	 * feed time until a volume change is seen.
	 */
	private Date lastTradedDateTime;

	private Date lastPriceUpdateTime;

	/**
	 * Guards both non-aggregated order maps. getCOLock creates it on first use.
	 */
	private Object COUNTERPARY_ORDER_DEPTH_LOCK;

	private String externalMaturityCode;

	private JSession session;

	private String contractType;
	private String ngHandler;

	/**
	 * Shared by all sessions. It is created with the first session passed in, and
	 * getTradableBuilder re-points it at the calling session on every call.
	 */
	private static volatile JTradableBuilder builder;

	/**
	 * False between startLinking and finishLinking, true after finishLinking.
	 */
	private boolean isLinked;

	/**
	 * A single listener for every tradable, bound to the session that first requested it.
	 */
	private static volatile TradableExpiryStatusListener expListener;

	public JTradable(final JExchange exchange, final JCommodity commodity, final STASContractDate contract)
			throws IllegalArgumentException {
		// Plain contracts pass an empty option group message; populate consults it only for
		// STASOptionGroup contracts.
		this(exchange, commodity, contract, new Option.OptionGroupMessage());
	}

	public JTradable(final JExchange exchange, final JCommodity commodity, final STASContractDate contract,
			final Option.OptionGroupMessage groupMessage) throws IllegalArgumentException {

		// Runs first because the following lines dereference the exchange, the commodity and the
		// externals without further checks.
		validateArguments(exchange, commodity, contract);

		this.exchange = exchange;
		this.saraCommodity = commodity;
		this.session = this.exchange.getSession();

		// Must come before the month is created, because JDeliveryMonth.create reads the
		// expiryDate that populate sets.
		populate(contract, groupMessage);

		// Copies the externals' commodity code into the shared commodity record. When the
		// commodity requires one code for all its tradables, validateArguments has already checked
		// that the two codes match or that the commodity code is null.
		if (contract.getExternals() != null) {
			this.saraCommodity.setCommodityCode(contract.getExternals().getCommodityCode());
		}
		this.month = JDeliveryMonth.create(this.saraCommodity, contract.getExternals(), expiryDate);
	}

	static String getExtKey(final Externals e, final boolean excludeStrategyCode) {
		return getExtKey(e, excludeStrategyCode, false);
	}

	/**
	 * Builds the EXT_CONTRACT_MAP key from the exchange name, commodity code, maturity and
	 * contract type. With excludeStrategyCode, the strategy leg type replaces the contract type.
	 * Any exception, including one from a null contract type, is logged and gives null. For
	 * example, exchange EX, commodity CC, type F, not cash-settled, with an eight-character
	 * maturity gives EX/CC/ followed by the first six maturity characters.
	 */
	static String getExtKey(final Externals e, final boolean excludeStrategyCode, final boolean convertStrike) {
		if (e == null) {
			return null;
		} else {
			try {
				String contractType = e.getContractType();
				if (excludeStrategyCode) {
					contractType = e.getStrategyLegType();
				}
				String monthYearMaturity;
				final String maturity = e.getMaturity();
				// Most branches use only the first six maturity characters, so maturities that
				// differ only after the sixth character share a key. A maturity of six characters
				// or fewer is used whole.
				if (maturity == null || maturity.length() <= 6) {
					monthYearMaturity = maturity;
				} else {
					monthYearMaturity = maturity.substring(0, 6);
				}

				String strike = e.getStrike();
				if (strike != null && convertStrike) {
					try {
						// The cast truncates toward zero: a strike of 100.0 becomes 100, and 99.9
						// becomes 99. A strike that does not parse is left as given.
						strike = String.valueOf((int) Double.parseDouble(strike));
					} catch (final NumberFormatException e1) {
						// keep the strike as given
					}
				}

				// Option shape, for example EX/CC/mat6/C/100, where mat6 stands for the
				// six-character maturity.
				if (contractType.equals("C") || contractType.equals("P") || contractType.equals("Co")) {
					return e.getExchangeName() + "/" + e.getCommodityCode() + "/" + monthYearMaturity + "/" +
							contractType + "/" + strike;
				} else if (contractType.equals("Cw") || contractType.equals("Pw")) {
					// Weekly options append the week that JDeliveryMonth.getWeek derives from the
					// full maturity and the type.
					return e.getExchangeName() + "/" + e.getCommodityCode() + "/" + monthYearMaturity + "/" +
							contractType + "/" + strike + "/" + JDeliveryMonth.getWeek(e, maturity, contractType);
				} else if (contractType.equals("F")) {
					// A trailing "/$" keeps a cash-settled future apart from a physically settled
					// one with the same maturity.
					if (e.isCashSettled()) {
						return e.getExchangeName() + "/" + e.getCommodityCode() + "/" + monthYearMaturity + "/$";
					} else {
						return e.getExchangeName() + "/" + e.getCommodityCode() + "/" + monthYearMaturity;
					}
				} else if (contractType.equals("Fr") || contractType.equals("Fd")) {
					// These two types keep the full maturity rather than six characters.
					return e.getExchangeName() + "/" + e.getCommodityCode() + "/" + maturity;
				} else {
					// Any other type places the contract type before the commodity code, for
					// example EX/Fm/CC/mat6.
					return e.getExchangeName() + "/" + contractType + "/" + e.getCommodityCode() + "/" +
							monthYearMaturity;
				}
			} catch (final Exception ex) {
				LOGGER.error("An error has occurred with the externals " + e.toString(), ex);
				return null;
			}
		}
	}

	/**
	 * Checks for the letters C, then P, then F, so the first one found decides the code. Types
	 * such as "Co", "Cw" and "MFy" therefore map through C, C and F. A null type, or one with none
	 * of these letters, gives an empty string.
	 */
	private static String getCFICode(final String contractType) {
		String cfiCode = "";
		if (contractType != null) {
			if (contractType.contains("C")) {
				cfiCode = "OCXXSX";
			} else if (contractType.contains("P")) {
				cfiCode = "OPXXSX";
			} else if (contractType.contains("F")) {
				cfiCode = "FXXXSX";
			}
		}
		return cfiCode;
	}

	private static boolean requireVolume(final int priceType) {
		// Types 0 to 3 and 30 to 69 count as volume-bearing. The getPrice methods treat such a
		// price with zero volume as absent.
		return priceType == 0 ||
				priceType == 1 || priceType == 2 ||
				priceType == 3 ||
				(30 <= priceType && priceType < 50) ||
				(50 <= priceType &&
				priceType < 70);
	}

	/**
	 * Registers updaters for listening to contract dates
	 *
	 * @param session
	 */
	public static void registerUpdaters(final JSession session) {
		// Registers the creation/update listener and the deletion listener with the session, which
		// starts and stops them through JAPIUpdater.
		session.registerUpdater(new ContractDateUpdater(session));
		session.registerUpdater(new ContractDateDelete(session));
	}

	private static JTradableBuilder getTradableBuilder(final JSession session) {
		// Double-checked creation on the volatile field ensures only one builder is ever built,
		// even under concurrent calls.
		if (builder == null) {
			synchronized (JTradable.class) {
				if (builder == null) {
					builder = new JTradableBuilder(session, EXT_CONTRACT_MAP);
				}
			}
		}
		builder.setSession(session);
		return builder;
	}

	/**
	 * Builds the tradable and links it at once only if the session's initial download is complete.
	 * It then registers the tradable with reference data under its tradable code and in
	 * EXT_CONTRACT_MAP, and attaches the expiry listener so that purging removes it again. On any
	 * exception the error is logged, the session counts a discarded tradable, and whatever was
	 * built is returned, which is null if building failed.
	 */
	private static Tradable createContract(final STASContractDate object, final JSession session) {
		JTradable tradable = null;
		try {
			tradable = getTradableBuilder(session).buildTradable(object);
			if (session.isDownloadComplete()) {
				tradable.link();
			}
			session.getRefDataManager().addTradable(tradable, tradable.getTradableCode());
			EXT_CONTRACT_MAP.put(getExtKey(object.getExternals(), false), tradable);

			tradable.addPropertyChangeListener("ExpiryStatus", getExpListener(session));
		} catch (final Exception e) {
			LOGGER.warn("Error creating " + object.getDestination() + " : " + e.getLocalizedMessage());
			session.notifyTradableDiscarded();
		}
		return tradable;
	}

	protected static TradableExpiryStatusListener getExpListener(final JSession session) {
		// Same double-checked pattern as getTradableBuilder. Later calls return the first listener
		// unchanged, whatever session they pass.
		if (expListener == null) {
			synchronized (JTradable.class) {
				if (expListener == null) {
					expListener = new TradableExpiryStatusListener(session);
				}
			}
		}
		return expListener;
	}

	protected static HashMap<String, JTradable> getExtContractMap() {
		return EXT_CONTRACT_MAP;
	}

	/**
	 * Each check throws through Validator. Option groups skip the contract-type check, and a null
	 * commodity code on the commodity record accepts any externals commodity code.
	 */
	private void validateArguments(final JExchange exchange, final JCommodity commodity,
			final STASContractDate contract) {
		Validator.checkNotNull(exchange, "exchange cannot be null");
		Validator.checkNotNull(commodity, "commodity cannot be null");
		Validator.checkNotNull(contract, "contract cannot be null");
		final Externals externals = contract.getExternals();
		Validator.checkNotNull(externals, "Externals missing");
		if (!(contract instanceof STASOptionGroup)) {
			Validator.checkNotEmpty(externals.getContractType(), "Externals contract type (X1) missing");
		}
		Validator.checkNotEmpty(externals.getCommodityCode(), "Externals commodity code (X2) missing");
		Validator.checkNotEmpty(externals.getMaturity(), "Externals maturity code (X3) missing");
		Validator.checkNotNull(contract.getExpiryDate(), "Expiry date missing");
		if (commodity.isCodeSameForTradables()) {
			final String commodityCode = commodity.getCommodityCode();
			final boolean condition = commodityCode == null || commodityCode.equals(externals.getCommodityCode());
			Validator.checkTrue(condition, "Commodity code in externals does not match code in commodity record");
		}
	}

	protected final void populate(final STASContractDate contract,
			final Option.OptionGroupMessage groupMesssage) {
		// populate runs from the constructor and again from ContractDateUpdater for an existing
		// tradable, so each field it assigns is overwritten on a repeat call.
		this.expiryDate = contract.getExpiryDate();
		this.lastTradeDate = contract.getLastTradeDate();

		// A margin of zero or less leaves the previous value in place (null on first use), which
		// getMarginPerLot reports as 0.0.
		if (contract.getMargin() > 0) {
			this.marginPerLot = contract.getMargin();
		}

		// For option groups, code and date come from the group message, while guid and esaTemplate
		// keep whatever they held before.
		if (contract instanceof STASOptionGroup) {
			this.code = groupMesssage.getOptionName(contract.getDestination());
			this.date = groupMesssage.getOptionName(contract.getContractDate());
		} else {
			this.guid = contract.getGuid();
			this.esaTemplate = contract.getESATemplate();
			this.code = contract.getDestination();
			this.date = contract.getContractDate();
		}

		this.externalMaturityCode = contract.getExternals().getMaturity();

		this.priceFormat = createPriceFormat(contract);
		// Only under the FIX gateway configuration are the contract type (taken from the first
		// leg) and the tradable code set. getCFICode depends on that contract type.
		if (Config.isFixGateway()) {
			this.contractType = contract.getLegs()[0].getContractType();
			this.tradableCode = calculateTradableCode(getExchange(), contract.getLegs());
		}
		this.expiryStatus = ExpiryStatus.VALID;
		// Two legs, for example, produce a 2 by 5 array of raw values read by index 0 to 4.
		if (Boolean.getBoolean(CACHE_EXTERNALS_PROPERTY)) {
			final Externals[] legs = contract.getLegs();
			if (legs != null) {
				final String[][] rawExternals = new String[legs.length][5];
				for (int leg = 0; leg < legs.length; leg++) {
					for (int index = 0; index < 5; index++) {
						rawExternals[leg][index] = legs[leg].getRawData(index);
					}
				}
				this.externals = rawExternals;
			}
		}

	}

	/**
	 * Writes one segment per leg, joined by "-". For example, a call leg with commodity CC, strike
	 * 100, ratio 1 on the buy side gives EX/CC/<translated maturity>/<CFI code>/100/1:1. The side
	 * is written as 1 for BUY_SIDE and 2 for any other known side. A ratio of 0 or an UNKNOWN side
	 * adds no ratio segment, and a null or empty array returns null.
	 */
	static String calculateTradableCode(final Exchange exchange, final Externals[] externalsArray) {
		if (externalsArray == null || externalsArray.length == 0) {
			return null;
		}
		final StringBuilder tradableCodeBuilder = new StringBuilder();

		for (int i = 0; i < externalsArray.length; i++) {
			final Externals externals = externalsArray[i];
			final String externalsType = externals.getContractType();
			final String commodityCode = externals.getCommodityCode();
			String maturity = externals.getMaturity();

			// Unlike getExtKey, the maturity here is passed through the exchange's translator
			// before use.
			maturity = exchange.getMaturityTranslator().translateMaturity(maturity);

			tradableCodeBuilder.append(exchange.getName()).append("/").append(commodityCode).append("/").append(maturity).append("/").append(
					getCFICode(externalsType));

			tradableCodeBuilder.append(appendContractType(externals));

			// Because this uses contains, weekly types such as Cw and Pw also get a strike
			// segment.
			if (externalsType.contains("C") || externalsType.contains("P")) {
				final String strikePrice = externals.getStrike();
				tradableCodeBuilder.append("/").append(strikePrice);
			}

			if (externalsType.equals("MFy")) {
				tradableCodeBuilder.append("/MFy");
			}

			final int legRatio = externals.getLegRatio();
			final Externals.LegSide legSide = externals.getBuySell();

			if (legRatio != 0 && !legSide.equals(Externals.LegSide.UNKNOWN)) {
				final int side = legSide.equals(Externals.LegSide.BUY_SIDE) ? 1 : 2;
				tradableCodeBuilder.append("/").append(legRatio).append(":").append(side);
			}
			if (i < externalsArray.length - 1) {
				tradableCodeBuilder.append("-");
			}
		}

		return tradableCodeBuilder.toString();
	}

	//add additional information in the instrument id depending on the contract type
	private static String appendContractType(final Externals externals) {
		// Only Fm and Ft add anything, for example "/Fm". When the externals carry a future
		// session number, a "-" is added, followed by the bundle's session code and that number.
		String tmpContractType = "";
		final String contractType = externals.getContractType();
		final Character sessionId = externals.getFutureSessionNumber();
		//the session code is only appended when the session number is found
		if (contractType.equals("Fm") ||
				contractType.equals("Ft")) {
			tmpContractType = "/" + contractType;
			if (sessionId != null) {
				tmpContractType += "-" + bundle.getString("CONTRACT_SESSION_CODE") + sessionId;
			}
		}
		return tmpContractType;
	}

	public String getCFICode() {
		return getCFICode(contractType);
	}

	private AbstractPriceFormat createPriceFormat(final STASContractDate contract) {
		// The contract's own values are used only when both are positive; otherwise both come from
		// the commodity's futures settings, so the two are never mixed.
		int tpp = contract.getTicksPerPoint();
		double tickSize = contract.getTickSize();
		if (tpp <= 0 || tickSize <= 0) {
			tpp = this.saraCommodity.getTicksPerPointFutures();
			tickSize = this.saraCommodity.getTickSizeFutures();
		}
		return AbstractPriceFormat.getInstance(tpp, tickSize, this);
	}

	private double getORMMarginForTrade(final JTraderAccount jta, final Price price,
			final int lots) throws com.peltalor.api.OrderException {
		// The margin required with the extra lots, minus the margin with zero lots, isolates the
		// requirement added by this trade. For example, 900 minus 400 gives 500.
		final JORMManager ormManager = new JORMManager();
		double margin = 0.0;

		margin = ormManager.getMarginRequired(this, jta, lots, price, true) -
				ormManager.getMarginRequired(this, jta, 0, price, true);
		return margin;
	}

	protected void updatePriceFormat() {
		// Re-derives the format from the current one. With no format yet, both values read as 0,
		// so the commodity's futures settings are used.
		int tpp = getTicksPerPoint();
		double tickSize = getTickSize();
		if (tpp <= 0 || tickSize <= 0) {
			tpp = this.saraCommodity.getTicksPerPointFutures();
			tickSize = this.saraCommodity.getTickSizeFutures();
		}

		final AbstractPriceFormat newFormat = AbstractPriceFormat.getInstance(tpp, tickSize, this);
		if (this.priceFormat != newFormat) {
			this.priceFormat = newFormat;
		}

	}

	protected void register() {
		// deregister removes by the full display name, so it must see the same name that register
		// used.
		this.saraCommodity.addTradable(this);
		this.exchange.getSession().getRefDataManager().addExpiryStatusOwner(getFullDisplayName(), this);
	}

	protected void deregister() {
		this.saraCommodity.removeTradable(this);
		this.exchange.getSession().getRefDataManager().removeExpiryStatusOwner(getFullDisplayName());
	}

	@Override
	public String getName() {
		return saraCommodity.getName();
	}

	@Override
	public String getDate() {
		return date;
	}

	@Override
	public Date getExpiryDate() {
		return expiryDate;
	}

	@Override
	public Date getLastTradeDate() {
		return lastTradeDate;
	}

	public GUID getGUID() {
		return guid;
	}

	@Override
	public int getTicksPerPoint() {
		// Returns 0 when there is no format, which is the condition updatePriceFormat tests to
		// fall back to the commodity.
		final AbstractPriceFormat pf = getPriceFormat();
		if (pf == null) {
			return 0;
		}
		return pf.getTicksPerPoint();
	}

	@Override
	public double getTickSize() {
		final AbstractPriceFormat pf = getPriceFormat();
		if (pf == null) {
			return 0.0;
		}
		return pf.getTickSize();
	}

	public boolean isEsaTemplate() {
		return esaTemplate;
	}

	public double getMarginPerLot() {
		return marginPerLot == null
				? 0.0
				: marginPerLot.doubleValue();
	}

	@Override
	public Exchange getExchange() {
		return this.exchange;
	}

	@Override
	public JCommodity getCommodity() {
		return saraCommodity;
	}

	public boolean hasCommodity() {
		return true;
	}

	public boolean hasPriceSubscribers(final PriceSubscriberType type) {
		// ANY is true when either listener list has at least one entry.
		switch (type) {
			case ANY:
				return hasPriceSubscribers(PriceSubscriberType.PRICE_LISTENER) ||
						hasPriceSubscribers(PriceSubscriberType.PRICE_MESSAGE_LISTENER);

			case PRICE_LISTENER:
				return priceListeners != null && priceListeners.getListenerCount() > 0;

			case PRICE_MESSAGE_LISTENER:
				return priceMessageListeners != null && priceMessageListeners.getListenerCount() > 0;

		}
		return false;
	}

	public boolean hasTotalVolumeChanged() {
		return totalVolChanged;
	}

	/**
	 * Every call queues a subscription task, even for a listener that is already registered. The
	 * new listener first receives, on the caller's thread, an event with the type-5 price and the
	 * type-25 volume flagged 65535. Removing and then adding keeps a repeated listener registered
	 * only once.
	 */
	@Override
	public synchronized void addPriceListener(final PriceListener l) {
		if (priceListeners == null) {
			priceListeners = new EventListenerList();
		}

		final JSession session = exchange.getSession();
		if (session.getPriceFeed() != null) {
			try {
				session.addBackgroundTask(new SubscriptionBackgroundTask(session.getPriceFeed(), this, true));
			} catch (final ClassCastException _cce) {
				LOGGER.error("Could not subscribe to prices", _cce);
			}
		}

		final Price ltp = getPrice(5);
		final Price total = getPrice(25);
		final int totalVol = total == null
				? 0
				: total.getVolume();
		l.priceChange(new PriceEvent(this, ltp, Integer.valueOf(totalVol), 65535));

		priceListeners.remove(PriceListener.class, l);
		priceListeners.add(PriceListener.class, l);
	}

	/**
	 * After a disposal has cleared the exchange, this does nothing. Only when no listener of
	 * either kind remains does it queue an unsubscription and ask the client feed to blank this
	 * contract.
	 */
	@Override
	public synchronized void removePriceListener(final PriceListener l) {

		if (exchange == null) {
			return;
		}
		final JSession session = exchange.getSession();

		if (priceListeners != null) {
			final int preRemoveCount = priceListeners.getListenerCount();
			if (preRemoveCount > 0) {
				if (priceListeners != null) {
					priceListeners.remove(PriceListener.class, l);
				}

				if (!hasPriceSubscribers(PriceSubscriberType.ANY) &&
						session.getPriceFeed() != null) {
					try {
						session.addBackgroundTask(new SubscriptionBackgoundTask(session.getPriceFeed(), false));
						blankPrices();
					} catch (final ClassCastException _cce) {
						LOGGER.error("Could not unsubscribe to prices", _cce);
					}
				}
			}
		}
	}

	/**
	 * Mirrors addPriceListener but sends no initial event to the new listener.
	 */
	public synchronized void addPriceMessageListener(final PriceMessageListener l) {
		if (exchange == null) {
			return;
		}

		if (priceMessageListeners == null) {
			priceMessageListeners = new EventListenerList();
		}

		final JSession session = exchange.getSession();
		if (session.getPriceFeed() != null) {
			try {
				session.addBackgroundTask(new SubscriptionBackgroundTask(session.getPriceFeed(), this, true));
			} catch (final ClassCastException _cce) {
				LOGGER.error("Could not subscribe to prices", _cce);
			}
		}
		priceMessageListeners.remove(PriceMessageListener.class, l);
		priceMessageListeners.add(PriceMessageListener.class, l);
	}

	public synchronized void removePriceMessageListener(final PriceMessageListener l) {
		if (exchange == null) {
			return;
		}

		final JSession session = exchange.getSession();

		if (priceMessageListeners != null) {
			final int preRemoveCount = priceMessageListeners.getListenerCount();
			if (preRemoveCount > 0) {
				priceMessageListeners.remove(PriceMessageListener.class, l);
				if (!hasPriceSubscribers(PriceSubscriberType.ANY) &&
						session.getPriceFeed() != null) {
					try {
						session.addBackgroundTask(new SubscriptionBackgoundTask(session.getPriceFeed(), false));
						blankPrices();
					} catch (final ClassCastException _cce) {
						LOGGER.error("Could not unsubscribe to prices", _cce);
					}
				}
			}
		}
	}

	/**
	 * An exception from one listener is logged, so the remaining listeners still receive the
	 * event.
	 */
	@Override
	public void firePriceMessageReceivedEvent(final int priceMessageType) {
		final PriceMessageEvent event = new PriceMessageEvent(this, priceMessageType);

		if (priceMessageListeners != null) {
			final EventListener[] list = priceMessageListeners.getListeners(PriceMessageListener.class);

			for (final EventListener listener : list) {
				try {
					((PriceMessageListener) listener).priceMessageReceived(event);
				} catch (final Exception e) {
					LOGGER.error("Exception in pricelistener for " + getFullDisplayName(), e);
				}
			}
		}
	}

	public void addMarketPriceListener(final PriceListener l) {
	}

	public void removeMarketPriceListener(final PriceListener l) {
	}

	@Override
	public void addDOMPriceListener(final PriceListener l) {
		addPriceListener(l);
	}

	public void removeDOMPriceListener(final PriceListener l) {
		removePriceListener(l);
	}

	/**
	 * The new listener receives a status event at once on the caller's thread; later changes
	 * arrive through fireStatusEvent.
	 */
	public void addStatusListener(final StatusListener l) {
		final List<StatusListener> statusListeners = getStatusListeners();
		synchronized (statusListeners) {
			statusListeners.add(l);
		}

		l.statusChange(new StatusEvent(this, 1));
	}

	public void removeStatusListener(final StatusListener l) {
		final List<StatusListener> statusListeners = getStatusListeners();
		synchronized (statusListeners) {
			statusListeners.remove(l);
		}
	}

	/**
	 * Deferred to the Swing event thread. Delivery iterates while holding the list's lock, so
	 * concurrent add or remove calls wait until it finishes.
	 */
	private void fireStatusEvent() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final List<StatusListener> statusListeners = getStatusListeners();
				synchronized (statusListeners) {
					for (final StatusListener l : statusListeners) {
						l.statusChange(new StatusEvent(JTradable.this, 1));
					}
				}

			}
		});
	}

	/**
	 * For example, a request for 30 with nothing stored at 30 but a type-0 price of volume 5
	 * returns that price. If its volume were 0, the result would be null.
	 */
	private Price getPrice(final Map<Integer, AbstractPrice> priceMap, final int index) {
		Price result = priceMap.get(index);
		//fall back to the best bid or offer when the base implied level is missing
		if (result == null && (index == 30 || index == 50)) {
			result = priceMap.get(index == 30
					? 0
					: 1);
		}
		if (result != null && requireVolume(index) && result.getVolume() == 0) {
			result = null;
		}
		return result;

	}

	/**
	 * Reads the map for the session user, so a user without market data permission gets the
	 * restricted price from NO_PRICES.
	 */
	@Override
	public Price getPrice(final int index) {
		return getPrice(getPricesMap(this.getSession().getUserName()), index);
	}

	/**
	 * For example, with a market bid stored at 80, index 0 or 30 returns that market price, and
	 * index 31 reads the stored level 30. With implied set, a volume-bearing index, possibly
	 * shifted, is handed to PriceHelper instead of the stored map.
	 */
	@Override
	public Price getPrice(int index, final boolean implied) {
		//a market bid or offer takes the top level, so deeper levels map one level down
		if ((index >= 30 && index < 50) || index == 0) {
			final Price marketPrice = getPrice(80);
			if (marketPrice != null) {
				if (index == 30 || index == 0) {
					return marketPrice;
				}
				index--;
			}
		}
		if ((index >= 50 && index < 70) || index == 1) {
			final Price marketPrice = getPrice(81);
			if (marketPrice != null) {
				if (index == 50 || index == 1) {
					return marketPrice;
				}
				index--;
			}
		}
		if (implied && (index == 0 || index == 1
				|| (index >= 30 && index < 50)
				|| (index >= 50 && index < 70))) {
			return PriceHelper.calculateImpliedPrice(
					this, index, exchange.getSession().getRefDataManager());

		} else {
			final Price result = this.getPrice(index);
			if (result != null && requireVolume(index) && result.getVolume() == 0) {
				return null;
			}
			return result;
		}
	}

	@Override
	public Price getPriceSigned(final PriceSignature signature, final int index) {
		//dereference the signature so that a missing one is rejected
		signature.hashCode();
		// Uses the system user's map, so the market data permission check does not apply to signed
		// reads.
		return getPrice(getPricesMap(), index);
	}

	public Price[] getPrices() {
		return new Price[0];
	}

	@Override
	@Deprecated
	public Price getPriceFor(final double price) {
		return getPriceFormat().getPriceFor(price);
	}

	@Deprecated
	public Price getPriceFor(final double price, final boolean bid) {
		return getPriceFormat().getPriceFor(price, bid);
	}

	@Deprecated
	public Price getPriceFor(final String price) {
		return getPriceFormat().getPriceFor(price);
	}

	public String getMarketStatus() {
		return statusString;
	}

	@Override
	public int getMarketStatusCode() {
		// Reports -1 until setStatus has stored a code.
		return statusCode == null
				? -1
				: statusCode.intValue();
	}

	public Date getMarketStatusTimeStamp() {
		return null;
	}

	public ListModel getPositionAdjustments(final TraderAccount acct) {
		final TraderPosition pos = getTraderPosition(acct);
		// Returns null when the account holds no position for this tradable.
		if (pos == null) {
			return null;
		}
		return pos.getPositionAdjustments();
	}

	public String getTradableCode() {
		return this.tradableCode;
	}

	@Override
	public JTraderPosition getTraderPosition(final TraderAccount traderAccount) {
		// The account must be a JTraderAccount, because the position is looked up through that
		// class.
		return ((JTraderAccount) traderAccount).getPosition(this);
	}

	public void addTraderPositionListener(final TraderAccount traderAccount, final TraderPositionListener l) {
		// A null account is ignored here and in the three listener methods below it.
		if (traderAccount == null) {
			return;
		}

		final JTraderPosition pos = getTraderPosition(traderAccount);
		if (pos != null) {
			pos.addTraderPositionListener(l);
		}
	}

	public void addTotalPositionListener(final TraderAccount traderAccount, final TotalPositionListener l) {
		if (traderAccount == null) {
			return;
		}

		final JTraderPosition pos = getTraderPosition(traderAccount);
		if (pos != null) {
			pos.addTotalPositionListener(l);
		}
	}

	public void removeTraderPositionListener(final TraderAccount traderAccount, final TraderPositionListener l) {
		if (traderAccount == null) {
			return;
		}

		final JTraderPosition pos = getTraderPosition(traderAccount);
		if (pos != null) {
			pos.removeTraderPositionListener(l);
		}
	}

	public void removeTotalPositionListener(final TraderAccount traderAccount, final TotalPositionListener l) {
		if (traderAccount == null) {
			return;
		}

		final JTraderPosition pos = getTraderPosition(traderAccount);
		if (pos != null) {
			pos.removeTotalPositionListener(l);
		}
	}

	public BuyingPower getBuyingPower(final TraderAccount traderAccount) {
		return null;
	}

	/**
	 * Returns 0 for any account that is not a JTraderAccount, and 0 when neither the ORM
	 * calculation nor a rating applies. The ORM path takes precedence. The rating path margins the
	 * change in the riskiest possible position: riskiest 12 with the new lots and 5 without gives
	 * 7 lots margined.
	 */
	@Override
	public double getMarginForTrade(final TraderAccount traderAccount, final Price price,
			final int lots) throws com.peltalor.api.OrderException {
		double margin = 0.0;
		if (traderAccount instanceof JTraderAccount) {
			final JTraderAccount jta = (JTraderAccount) traderAccount;
			final JTraderPosition pos = getTraderPosition(traderAccount);
			final JRating rating = jta.getRating();

			if (JORMManager.isORMCalculation(getSession(), this)) {
				margin = getORMMarginForTrade(jta, price, lots);
			} else if (rating != null) {
				int lotsToMargin = pos.getRiskiestPossiblePosition(lots);
				lotsToMargin -= pos.getRiskiestPossiblePosition(0);
				margin = rating.getMargin(this, lotsToMargin, jta);
			}
		}
		return margin;
	}

	@Override
	public double getOnePoint() {
		return saraCommodity.getOnePoint();
	}

	@Override
	public String getCode() {
		return code;
	}

	public void addSettlementPriceListener(final PriceListener l) {
	}

	public void removeSettlementPriceListener(final PriceListener l) {
	}

	@Override
	public AbstractPriceFormat getPriceFormat() {
		return priceFormat;
	}

	/**
	 * The old volume is read before the update so that the RFQ reports the previous value. A
	 * non-indicative RFQ with volume 0 is dropped, as is any RFQ whose change time equals the last
	 * accepted one. This stops firePriceEvent, which passes the stored type-4 time on every event,
	 * from notifying monitors repeatedly. The volume travels inside a price built at 0.0.
	 */
	@Override
	public void addRFQ(final RFQ.Type type, final RFQ.Side side, final int volume,
			final Date changeTime) {
		final int oldVolume = getLastRFQVolume(type, side);

		if (((type == RFQ.Type.INDICATIVE) ||
				volume != 0) &&
				!(lastChangeTime != null &&
				changeTime != null &&
				lastChangeTime.getTime() == changeTime.getTime())) {

			this.lastChangeTime = changeTime;

			if (type == RFQ.Type.INDICATIVE) {
				if (side == RFQ.Side.BID) {
					this.lastRFQIndicativeBuyVolume = volume;
				} else if (side == RFQ.Side.OFFER) {
					this.lastRFQIndicativeSellVolume = volume;
				} else if (side == RFQ.Side.TWOSIDED) {
					this.lastRFQIndicativeBothVolume = volume;
				}
			} else if (type == RFQ.Type.TRADABLE) {
				if (side == RFQ.Side.BID) {
					this.lastRFQTradableBidVolume = volume;
				} else if (side == RFQ.Side.OFFER) {
					this.lastRFQTradableSellVolume = volume;
				} else if (side == RFQ.Side.TWOSIDED) {
					this.lastRFQTradableBothVolume = volume;
				} else if (side == RFQ.Side.CROSS) {
					this.lastRFQTradableCrossVolume = volume;
				}
			} else {
				this.lastRFQVolume = volume;
			}

			final Price price = getPriceFormat().getPriceFor(0.0, volume, RoundingPreferences.ROUND_NEAREST);

			final RFQ rfq = new RFQ(this, price, oldVolume, changeTime, type, side);
			exchange.getSession().notifyRfqMonitors(rfq);
		}
	}

	/**
	 * A side that matches no branch, and any type other than INDICATIVE or TRADABLE, falls back to
	 * lastRFQVolume.
	 */
	public int getLastRFQVolume(final RFQ.Type type, final RFQ.Side side) {
		Integer lastVolume = this.lastRFQVolume;
		if (type == RFQ.Type.INDICATIVE) {
			if (side == RFQ.Side.BID) {
				lastVolume = lastRFQIndicativeBuyVolume;
			} else if (side == RFQ.Side.OFFER) {
				lastVolume = lastRFQIndicativeSellVolume;
			} else if (side == RFQ.Side.TWOSIDED) {
				lastVolume = lastRFQIndicativeBothVolume;
			}
		} else if (type == RFQ.Type.TRADABLE) {
			if (side == RFQ.Side.BID) {
				lastVolume = lastRFQTradableBidVolume;
			} else if (side == RFQ.Side.OFFER) {
				lastVolume = lastRFQTradableSellVolume;
			} else if (side == RFQ.Side.TWOSIDED) {
				lastVolume = lastRFQTradableBothVolume;
			} else if (side == RFQ.Side.CROSS) {
				lastVolume = lastRFQTradableCrossVolume;
			}
		}

		return lastVolume == null
				? 0
				: lastVolume.intValue();
	}

	@Override
	public int compareTo(final Tradable t) {
		return COMPARATOR.compare(this, t);
	}

	public boolean isDrillable() {
		return true;
	}

	/**
	 * A short name from the session's translator takes precedence; otherwise the subclass supplies
	 * the name.
	 */
	public String getShortDisplayName() {
		final NameTranslator nameTranslator = exchange.getSession().getNameTranslator();
		String shortDisplayName = (nameTranslator != null)
				? nameTranslator.getShortName(getCode())
				: null;
		if (shortDisplayName == null) {
			shortDisplayName = getContractTypeSpecificName();
		}

		return shortDisplayName;
	}

	/**
	 * Add a new short translation for a contract
	 *
	 * @param name
	 */
	public void setShortDisplayName(final String name) {
		// Read before the translator changes so that the event carries the previous name. Clearing
		// fullDisplayName makes the full name rebuild around the new short name.
		final String oldValue = getShortDisplayName();
		exchange.getSession().getNameTranslator().addShortTranslation(getCode(), name);
		this.fullDisplayName = null;
		firePropertyChange("shortDisplayName", oldValue, name);
	}

	/**
	 * Get string representation of contract. Override as appropriate in
	 * concrete subclasses.
	 *
	 * @return a name string specific to the implementing unit
	 */
	protected abstract String getContractTypeSpecificName();

	/**
	 * Precedence order: a translator full name, then the cached field, then the commodity full
	 * name plus "/" plus the short name.
	 */
	@Override
	public String getFullDisplayName() {
		final NameTranslator nameTranslator = exchange.getSession().getNameTranslator();
		final String customisedFullDisplayName = (nameTranslator != null)
				? nameTranslator.getFullName(getCode())
				: null;

		if (customisedFullDisplayName != null) {
			return customisedFullDisplayName;
		} else {
			if (fullDisplayName == null) {
				return saraCommodity.getFullDisplayName() + "/" + getShortDisplayName();
			} else {
				return fullDisplayName;
			}
		}
	}

	/**
	 * Change the full name of the contract
	 *
	 * @param name
	 */
	@Override
	public void setFullDisplayName(final String name) {
		// Sets both the cache and the translator. The translator entry then wins on later reads.
		fullDisplayName = name;
		exchange.getSession().getNameTranslator().addFullTranslation(getCode(), name);
	}

	/**
	 * For position keeping
	 */
	/**
	 * Add a fill to the position keeping
	 *
	 * @param fill
	 */
	public void addFill(final Fill fill) {
		// The account must already hold a position for this tradable. The account's position list
		// is updated later, on the Swing event thread.
		final JTraderPosition position = getTraderPosition(fill.getTraderAccount());
		position.addFill(fill);
		refreshAccount(position, true);
	}

	public void addStartOfDayPositionAdjustment(final StartOfDayPositionAdjustment sodAdjustment) {
		final JTraderPosition position = getTraderPosition(sodAdjustment.getTraderAccount());
		position.setStartOfDayAdjustment(sodAdjustment);

		refreshAccount(position, true);
	}

	public void removeStartOfDayPositionAdjustment(final StartOfDayPositionAdjustment sodAdjustment) {
		final JTraderPosition position = getTraderPosition(sodAdjustment.getTraderAccount());
		position.removeAdjustment(sodAdjustment);

		refreshAccount(position, false);
	}

	/**
	 * True adds the position to its account and false only refreshes it. Both run on the Swing
	 * event thread.
	 */
	private void refreshAccount(final JTraderPosition position, final boolean addPosition) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (addPosition) {
					position.getTraderAccount().addPosition(position);
				} else {
					position.getTraderAccount().refreshPosition(position);
				}
			}
		});
	}

	/**
	 * Acts only when the feed is a PDDFeed whose connect thread is a ClientPriceFeed; any other
	 * feed leaves the prices as they are.
	 */
	private void blankPrices() {
		if (session.getPriceFeed() instanceof PDDFeed) {
			final PDDFeed pddFeed = (PDDFeed) session.getPriceFeed();
			if (pddFeed.getConnectThread() instanceof ClientPriceFeed) {
				final ClientPriceFeed clientPriceFeed = (ClientPriceFeed) pddFeed.getConnectThread();
				if (clientPriceFeed != null) {
					clientPriceFeed.blankPrices(this);
				}
			}
		}
	}

	/**
	 * Clears the system user's map and both order sides, then fires with all flags set.
	 * Counterparty-order listeners are notified once per cleared side.
	 */
	@Override
	public void clearAllPrices() {
		getPricesMap().clear();
		clearCounterpartyOrders(BuySell.BUY);
		clearCounterpartyOrders(BuySell.SELL);
		firePriceEvent();
	}

	@Override
	public void clearPrice(final int priceType) {
		// Types 96 and 97 clear the buy and sell counterparty orders instead of removing a stored
		// price.
		if (priceType == 96) {
			clearCounterpartyOrders(BuySell.BUY);
		} else if (priceType == 97) {
			clearCounterpartyOrders(BuySell.SELL);
		} else {
			getPricesMap().remove(Integer.valueOf(priceType));
		}
		firePriceEvent();
	}

	/**
	 * The type argument is not consulted. With a handler set, the ID is the exchange name, the
	 * commodity name and the handler, each separated by "/"; otherwise it is the contract code.
	 */
	@Override
	public String getSubscriptionId(int type) {
		if (ngHandler != null && getExchange() != null && getCommodity() != null) {
			String mapping = getExchange().getName() + "/" + getCommodity().getName() + "/" + ngHandler;
			return mapping;
		}
		return getCode();
	}

	@Override
	public void setPrice(final String quotedPrice, final int priceType, final Date changeTime) {
		// A volume of -1 keeps the volume parsed from the quote.
		setPrice(quotedPrice, -1, priceType, changeTime);
	}

	@Override
	public void setPrice(final String quotedPrice, final int volume, final int priceType, final Date changeTime) {
		// Read before the new price is stored so that setDirection compares against the previous
		// value. A quote that the format cannot parse clears the type instead.
		final Price previousPrice = getPrice(priceType);

		final AbstractPrice price = getPriceFormat().getAPIPrice(quotedPrice);

		if (price == null) {
			clearPrice(priceType);
			return;
		}

		if (volume >= 0) {
			price.setVolume(volume);
		}

		price.setPriceType(priceType);
		price.setDirection(previousPrice);

		final int ageCounter = price.getAgeCount();
		// Only prices whose positive age count equals the session's current age count are tracked
		// as recent; processStalePrices later decides when they have aged out.
		if (ageCounter > 0 && ageCounter == JSession.getPriceAgeCount()) {
			getRecentPriceChanges().add(priceType);
		}

		// 65503 is 65535 minus 32. populateLastPrice adds the 32 back only when it records a new
		// last trade, so a repeat of the same trade leaves that bit clear.
		int priceChanges = 65503; //Everything but ltv
		switch (priceType) {
			case 2:
			case 3:
				// Types 2 and 3 are stored with the implied flag set.
				price.setImpliedFlag(true);

				break;
			case 5:

				priceChanges = populateLastPrice(price, priceChanges);
				break;
			case 25:
				//flag whether the total volume has changed
				if (previousPrice == null || previousPrice.getVolume() == price.getVolume()) {
					this.totalVolChanged = false;
				} else {
					this.totalVolChanged = true;
					price.setChangeTime(System.currentTimeMillis());
					updateLastTradedPriceTime();
				}
				break;
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
				// These types take the message's change time when one is given; other types keep
				// whatever time the parsed price carries.
				if (changeTime != null) {
					price.setChangeTime(changeTime.getTime());
				}
				break;

			default:
				break;
		}
		// Writes go to the system user's map, so the stored prices do not depend on the viewing
		// user's permission.
		getPricesMap().put(priceType, price);
		firePriceEvent(priceChanges);

	}

	/**
	 * A trade is pushed to the front when its price or volume differs from the newest entry. The
	 * list keeps at most 20 entries: a 21st new trade drops the oldest one.
	 */
	private int populateLastPrice(final AbstractPrice price, int priceChanges) {
		AbstractPrice ltp = null;
		final DefaultListModel lastPrices = getLastTradedPrices();
		if (lastPrices.getSize() > 0) {
			ltp = (AbstractPrice) lastPrices.get(0);
		}

		if (ltp == null || !ltp.equals(price) || ltp.getVolume() != price.getVolume()) {
			lastPrices.add(0, price);
			while (lastPrices.getSize() > 20) {
				lastPrices.removeElementAt(lastPrices.getSize() - 1);
			}
			priceChanges += 32;
		}
		return priceChanges;
	}

	public void setPrice(final long tickPrice, final int priceType, final Date changeTime) {
	}

	public void setPrice(final long tickPrice, final int volume, final int priceType, final Date changeTime) {
	}

	private int getChangeInBlockTrade() {
		return changeInBlockTrade == null
				? 0
				: changeInBlockTrade.intValue();
	}

	/**
	 * Walks the price levels best first (buy keys in descending order, sell keys in ascending
	 * order), counting at most 10 orders per level. For example, with levels holding 3 and 12
	 * orders, depth 5 skips the first level, leaving depth 2, and returns the third order of the
	 * second level. Null means the depth is beyond the counted orders.
	 */
	public CounterpartyOrder getCounterpartyOrder(final BuySell buySell, int depth) {
		CounterpartyOrder co = null;
		final Object coLock = getCOLock();
		synchronized (coLock) {
			TreeMap<AbstractPrice, List<CounterpartyOrder>> nonaggregatedOrders;
			Set<AbstractPrice> keySet;
			if (buySell == BuySell.BUY) {
				nonaggregatedOrders = getNonaggregatedBuyOrders();
				keySet = getNonaggregatedBuyOrders().descendingKeySet();
			} else {
				nonaggregatedOrders = getNonaggregatedSellOrders();
				keySet = getNonaggregatedSellOrders().keySet();
			}

			for (final AbstractPrice price : keySet) {
				final List<CounterpartyOrder> orders = nonaggregatedOrders.get(price);
				if (depth < Math.min(orders.size(),
						10)) {
					co = orders.get(depth);
					break;
				} else {
					depth -= Math.min(orders.size(), 10);
				}
			}
			return co;
		}
	}

	/**
	 * Replaces the whole queue at that price and gives each order the shared price, typed 0 for
	 * buy and 1 for sell. A price that does not parse is ignored, and no event is fired.
	 */
	@Override
	public void setCounterpartyOrderGroup(final BuySell buySell, final String p, final List<CounterpartyOrder> orderGroup) {
		final AbstractPrice price = priceFormat.getAPIPrice(p);
		final Object coLock = getCOLock();

		if (price != null) {

			if (buySell == BuySell.BUY) {
				price.setPriceType(0);
			} else {
				price.setPriceType(1);
			}

			synchronized (coLock) {
				for (final CounterpartyOrder co : orderGroup) {
					co.setPrice(price);
				}

				if (buySell == BuySell.BUY) {
					getNonaggregatedBuyOrders().put(price,
							orderGroup);
				} else {
					getNonaggregatedSellOrders().put(price, orderGroup);
				}
			}
			fireCounterpartyOrderEvent();
		}
	}

	/**
	 * Positions are one-based. An out-of-range position is logged and nothing changes, but
	 * listeners are still notified.
	 */
	@Override
	public void updateCounterpartyOrder(final BuySell buySell, final String p, final int position, final int volume,
			final String firmID) {
		final AbstractPrice price = priceFormat.getAPIPrice(p);
		final Object coLock = getCOLock();

		if (price != null) {

			if (buySell == BuySell.BUY) {
				price.setPriceType(0);
			} else {
				price.setPriceType(1);
			}

			synchronized (coLock) {
				List<CounterpartyOrder> orders;

				if (buySell == BuySell.BUY) {
					orders = getNonaggregatedBuyOrders().get(price);
				} else {
					orders = getNonaggregatedSellOrders().get(price);
				}

				if (orders == null || position <= 0 || orders.size() < position) {
					LOGGER.error("There is no counterparty order to update at position " + position + " of " +
							buySell.toString() + " " + p + "list");
				} else {
					final CounterpartyOrder co = orders.get(position - 1);
					co.setPrice(price);
					co.setFirmID(firmID);
					co.setLots(volume);
				}
			}
			fireCounterpartyOrderEvent();
		}
	}

	/**
	 * Adds value to the order's lots. For example, 5 lots with value -5 gives 0, so the order is
	 * removed rather than kept with no lots.
	 */
	@Override
	public void incrementCounterpartyOrder(final BuySell buySell, final String p, final int position,
			final int value, final String firmID) {

		final AbstractPrice price = priceFormat.getAPIPrice(p);
		final Object coLock = getCOLock();

		if (price != null) {
			synchronized (coLock) {
				List<CounterpartyOrder> orders;

				if (buySell == BuySell.BUY) {
					orders = getNonaggregatedBuyOrders().get(price);
				} else {
					orders = getNonaggregatedSellOrders().get(price);
				}

				if (orders == null || position <= 0 || orders.size() < position) {
					LOGGER.error("There is no counterparty order to update at position " + position + " of " +
							buySell.toString() + " " + p + "list");
				} else {
					final CounterpartyOrder co = orders.get(position - 1);
					if (value + co.getLots() > 0) {
						co.setLots(value + co.getLots());
						co.setFirmID(firmID);
					} else {
						orders.remove(position - 1);
					}
				}
			}

			fireCounterpartyOrderEvent();
		}
	}

	/**
	 * A position beyond the queue size appends. Positions 1 to size insert before the order at
	 * that position, and 0 or below adds nothing to an existing queue.
	 */
	@Override
	public void addCounterpartyOrder(final BuySell buySell, final String p, final int position,
			final CounterpartyOrder co) {
		final AbstractPrice price = priceFormat.getAPIPrice(p);
		final Object coLock = getCOLock();

		if (price != null) {

			if (buySell == BuySell.BUY) {
				price.setPriceType(0);
			} else {
				price.setPriceType(1);
			}

			synchronized (coLock) {
				co.setPrice(price);
				List<CounterpartyOrder> orders;

				if (buySell == BuySell.BUY) {
					orders = getNonaggregatedBuyOrders().get(price);
				} else {
					orders = getNonaggregatedSellOrders().get(price);
				}

				if (orders != null) {
					if (position > orders.size()) {
						orders.add(co);
					} else if (position > 0) {
						orders.add(position - 1, co);
					}
				} else {
					orders = new ArrayList<CounterpartyOrder>();
					orders.add(co);
					// Re-enters through setCounterpartyOrderGroup, which parses p again and takes
					// the same lock, which is re-entrant for this thread. Listeners are therefore
					// notified twice for a new level.
					setCounterpartyOrderGroup(buySell, p, orders);
				}
			}

			fireCounterpartyOrderEvent();
		}
	}

	/**
	 * Out-of-range positions are logged, and listeners are notified whether or not an order was
	 * removed.
	 */
	@Override
	public void removeCounterpartyOrder(final BuySell buySell, final String p, final int position) {
		final Object coLock = getCOLock();
		final AbstractPrice price = priceFormat.getAPIPrice(p);

		if (price != null) {
			synchronized (coLock) {
				List<CounterpartyOrder> orders;

				if (buySell == BuySell.BUY) {
					orders = getNonaggregatedBuyOrders().get(price);
				} else {
					orders = getNonaggregatedSellOrders().get(price);
				}

				if (orders == null || position <= 0 || orders.size() < position) {
					LOGGER.error("There is no counterparty order to remove at position " + position + " of " +
							buySell.toString() + " " + p + "list");
				} else {
					orders.remove(position - 1);
				}
			}
			fireCounterpartyOrderEvent();
		}
	}

	@Override
	public void clearCounterpartyOrders(final BuySell buySell) {
		final Object coLock = getCOLock();

		synchronized (coLock) {
			if (buySell == BuySell.BUY) {
				getNonaggregatedBuyOrders().clear();
			} else {
				getNonaggregatedSellOrders().clear();
			}
		}
		fireCounterpartyOrderEvent();
	}

	public void addCounterpartyOrderListener(final CounterpartyOrderListener l) {
		final Set<CounterpartyOrderListener> coListeners = getCOListeners();
		synchronized (coListeners) {
			coListeners.add(l);
		}
	}

	public void removeCounterpartyOrderListener(final CounterpartyOrderListener l) {
		final Set<CounterpartyOrderListener> coListeners = getCOListeners();
		synchronized (coListeners) {
			coListeners.remove(l);
		}
	}

	@Override
	public void setStatus(final int statusCode, final String statusName) {
		// A call with an unchanged code but a different name is ignored, so the stored name stays
		// as it was.
		if (getMarketStatusCode() != statusCode) {
			this.statusCode = statusCode;
			this.statusString = statusName;

			fireStatusEvent();
		}
	}

	@Override
	public void setVolume(final int volume, final int priceType, final Date changeTime) {
		// The volume rides on a price parsed from "0.0", so the normal setPrice flow, including
		// last-trade and total-volume handling, applies.
		setPrice("0.0", volume, priceType, changeTime);
	}

	/**
	 * Copies the listeners under the lock and calls them outside it, so a listener can add or
	 * remove listeners during delivery.
	 */
	private void fireCounterpartyOrderEvent() {
		final Set<CounterpartyOrderListener> coListeners = getCOListeners();
		if (coListeners != null) {
			final List<CounterpartyOrderListener> snapshot;
			synchronized (coListeners) {
				snapshot = new ArrayList<CounterpartyOrderListener>(coListeners);
			}
			for (final CounterpartyOrderListener l : snapshot) {
				l.statusChange();
			}
		}
	}

	@Override
	public DeliveryMonth getDeliveryMonth() {
		return month;
	}

	/**
	 * An API level price change always fires all fields
	 */
	public void firePriceEvent() {
		// 65535 sets all sixteen change bits.
		firePriceEvent(65535);
	}

	/**
	 * Fires a price event for the given changed fields only
	 *
	 * @param priceChanges the bitwise flags indicating which fields are being changed
	 */
	public synchronized void firePriceEvent(final int priceChanges) {
		// The event carries the type-5 price, the type-25 volume and the block-trade bitmap. Both
		// 65535 and 65503 include bit 16 (65503 AND 0x30 is 0x10), so the commodity hears every
		// setPrice.
		final Price totPrc = getPrice(25);
		final int totVol = totPrc == null
				? 0
				: totPrc.getVolume();

		final PriceEvent event = new PriceEvent(this, getPrice(5), Integer.valueOf(
				totVol), priceChanges, getChangeInBlockTrade());

		if (priceListeners != null) {
			final EventListener[] list = priceListeners.getListeners(PriceListener.class);

			for (final EventListener listener : list) {
				try {
					((PriceListener) listener).priceChange(event);
				} catch (final Exception e) {
					LOGGER.error("Exception in pricelistener for " + getFullDisplayName(), e);
				}
			}
		}

		if ((0x30L & event.getChanges()) != 0L &&
				saraCommodity != null) {
			saraCommodity.firePriceEvent(event);
		}

		// Checked on every event; addRFQ's change-time check stops the same type-4 price from
		// producing repeated RFQs.
		final Price rfqPriceDetail = getPrice(4);
		if (rfqPriceDetail != null) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(rfqPriceDetail.getChangeTime());
			addRFQ(RFQ.Type.NORMAL, RFQ.Side.NONE, rfqPriceDetail.getVolume(),
					c.getTime());
		}
	}

	public String getExternalMaturityCode() {
		return externalMaturityCode;
	}

	@Override
	public void setBlockTrade(final BlockTradeVolume bt) {
		if (bt.isCumulative()) {
			getBlockTradeMap().put(bt.getType(), bt);
			this.changeInBlockTrade = bt.getType().addToBitmap(getChangeInBlockTrade());
			firePriceEvent();
		} else {
			final JSession session = exchange.getSession();
			session.notifyBlockTradeMonitors(bt);
		}
	}

	public BlockTradeVolume getBlockTrade(final BlockTradeVolume.Type efp) {
		return getBlockTradeMap().get(efp);
	}

	/**
	 * These lazy getters are called while holding the counterparty order lock.
	 */
	private TreeMap<AbstractPrice, List<CounterpartyOrder>> getNonaggregatedBuyOrders() {
		if (nonaggregatedBuyOrders == null) {
			nonaggregatedBuyOrders = new TreeMap<AbstractPrice, List<CounterpartyOrder>>();
		}
		return nonaggregatedBuyOrders;
	}

	private TreeMap<AbstractPrice, List<CounterpartyOrder>> getNonaggregatedSellOrders() {
		if (nonaggregatedSellOrders == null) {
			nonaggregatedSellOrders = new TreeMap<AbstractPrice, List<CounterpartyOrder>>();
		}
		return nonaggregatedSellOrders;
	}

	private ConcurrentSkipListSet<Integer> getRecentPriceChanges() {
		if (recentPriceChanges == null) {
			recentPriceChanges = new ConcurrentSkipListSet<Integer>();
		}
		return recentPriceChanges;
	}

	private List<StatusListener> getStatusListeners() {
		if (statusListeners == null) {
			statusListeners = new ArrayList<StatusListener>();
		}
		return statusListeners;
	}

	private HashMap<BlockTradeVolume.Type, BlockTradeVolume> getBlockTradeMap() {
		if (blockTradeVolumes == null) {
			blockTradeVolumes = new HashMap<BlockTradeVolume.Type, BlockTradeVolume>();
		}
		return blockTradeVolumes;
	}

	@Override
	public DefaultListModel getLastTradedPrices() {
		if (lastPrices == null) {
			lastPrices = new DefaultListModel<AbstractPrice>();
		}
		return lastPrices;
	}

	/**
	 * The system user always passes getPricesMap's permission check, so this returns the real map.
	 */
	private Map<Integer, AbstractPrice> getPricesMap() {
		return getPricesMap(Config.getSystemUser());
	}

	/**
	 * For example, a user other than the system user, when pricesEnabled is false, gets NO_PRICES
	 * instead of the real map.
	 */
	private Map<Integer, AbstractPrice> getPricesMap(final String user) {
		if (!Config.getSystemUser().equals(user)
				&& !pricesEnabled()) {
			return NO_PRICES;
		}
		if (prices == null) {
			prices = new HashMap<Integer, AbstractPrice>();
		}
		return prices;
	}

	private Set<CounterpartyOrderListener> getCOListeners() {
		if (coListeners == null) {
			coListeners = new HashSet<CounterpartyOrderListener>();
		}
		return coListeners;
	}

	private Object getCOLock() {
		if (COUNTERPARY_ORDER_DEPTH_LOCK == null) {
			COUNTERPARY_ORDER_DEPTH_LOCK = new Object();
		}
		return COUNTERPARY_ORDER_DEPTH_LOCK;
	}

	public void clearBlockTrades() {
	}

	@Override
	public ExpiryStatus getExpiryStatus() {
		return expiryStatus;
	}

	@Override
	public void setExpiryStatus(final ExpiryStatus status) {
		// The rules: null and unchanged values are ignored, PURGED is final, and EXPIRED may move
		// only to PURGED. Entering EXPIRED registers the tradable with the session, and every
		// accepted change fires "ExpiryStatus", which the shared expiry listener uses to purge.
		if (status != null &&
				status != expiryStatus &&
				expiryStatus != ExpiryStatus.PURGED &&
				!(expiryStatus == ExpiryStatus.EXPIRED && status != ExpiryStatus.PURGED)) {
			final ExpiryStatus oldStatus = expiryStatus;
			this.expiryStatus = status;
			if (this.expiryStatus == ExpiryStatus.EXPIRED) {
				exchange.getSession().registerExpired(this);
			}
			firePropertyChange("ExpiryStatus", oldStatus, this.expiryStatus);
		}
	}

	@Override
	public void removeExpired() {
		removeAllPropertyChangeListeners();
	}

	public void setZombie(final Zombie z) {
	}

	public JSession getSession() {
		if (exchange != null) {
			return exchange.getSession();
		}
		return null;
	}

	@Override
	public void setMarketBidVolume(int marketBid) {
		if (marketBid != 0) {
			getPricesMap().put(80, new MarketPrice(0, marketBid, this));
		} else {
			getPricesMap().remove(80);
		}
		firePriceEvent();
	}

	@Override
	public void setMarketOfferVolume(int marketOffer) {
		if (marketOffer != 0) {
			getPricesMap().put(81, new MarketPrice(1, marketOffer, this));
		} else {
			getPricesMap().remove(81);
		}
		firePriceEvent();
	}

	@Override
	public void setAtBest(final List<AtBest> atBestBidList, final List<AtBest> atBestOfferList) {
		final List<AtBest> oldBids = atBestBids;
		final List<AtBest> oldOffers = atBestOffers;

		atBestBids = new ArrayList<AtBest>(atBestBidList);
		atBestOffers = new ArrayList<AtBest>(atBestOfferList);

		firePropertyChange("AtBestBid", oldBids, atBestBids);
		firePropertyChange("AtBestOffer", oldOffers, atBestOffers);
	}

	@Override
	public List<AtBest> getAtBestBids() {
		return atBestBids;
	}

	@Override
	public List<AtBest> getAtBestOffers() {
		return atBestOffers;
	}

	@Override
	public String getAtBestLastBuyer() {
		return atBestLastBuyer;
	}

	@Override
	public void setAtBestLastBuyer(final String atBestLastBuyer) {
		this.atBestLastBuyer = atBestLastBuyer;
	}

	@Override
	public String getAtBestLastSeller() {
		return atBestLastSeller;
	}

	@Override
	public void setAtBestLastSeller(final String atBestLastSeller) {
		this.atBestLastSeller = atBestLastSeller;
	}

	/**
	 * For example, with an age count of 5, a price changed 7000 ms ago gives diff 7, so its age is
	 * reset and its type leaves the set. Types with no stored price or a zero age count are simply
	 * dropped. Removing during the loop is allowed because this set's iterator is weakly
	 * consistent.
	 */
	public boolean processStalePrices() {

		final long currentTime = System.currentTimeMillis();
		final int priceAgeCount = JSession.getPriceAgeCount();

		boolean hasStalePrices = false;

		final ConcurrentSkipListSet<Integer> recentPriceChanges = getRecentPriceChanges();
		for (final Integer integer : recentPriceChanges) {
			final int index = integer.intValue();
			final AbstractPrice price = getPricesMap().get(index);

			if (price != null && price.getAgeCount() > 0) {
				final long diff = (currentTime - price.getChangeTime()) / 1000L;

				if (diff >= priceAgeCount) {
					price.resetAgeCount();
					recentPriceChanges.remove(index);
					hasStalePrices = true;
				}
			} else {
				recentPriceChanges.remove(index);
			}
		}
		return hasStalePrices;
	}

	public String[][] getRawExternals() {
		return externals;
	}

	private void updateLastTradedPriceTime() {
		lastTradedDateTime = lastPriceUpdateTime;
	}

	public Date getLastTradedDateTime() {
		return this.lastTradedDateTime;
	}

	/**
	 * Always records the feed time, but copies it into lastTradedDateTime directly only the first
	 * time; after that, only a type-25 volume change copies it.
	 */
	@Override
	public void setLastTradedDateTime(final Date ltDateTime) {
		lastPriceUpdateTime = ltDateTime;
		if (lastTradedDateTime == null) {
			lastTradedDateTime = ltDateTime;
		}
	}

	@Override
	public String toString() {
		return getFullDisplayName();
	}

	protected void link() {

	}

	protected void startLinking() {
		isLinked = false;

	}

	protected void finishLinking() {
		isLinked = true;
	}

	protected boolean isLinked() {
		return isLinked;
	}

	/**
	 * Requires the session to support feature 47 and the permissions to allow MARKET_DATA on
	 * CONTRACT for this user, exchange and subexchange. Without a session, prices are disabled.
	 */
	public boolean pricesEnabled() {
		final JSession session = getSession();
		if (session != null) {
			return session.isFeatureSupported(47) &&
					Permissions.getInstance().isPermitted(session.getUserName(), Permissions.AccessSubject.CONTRACT,
					Permissions.AccessAction.MARKET_DATA,
					this.getExchange().getName(),
					this.getCommodity().getSubexchange());
		} else {
			return false;
		}
	}

	/**
	 * After disposal getSession returns null, and the listener removal methods return early.
	 */
	@Override
	public void dispose() {
		this.exchange = null;
		this.month = null;
		this.saraCommodity = null;
		removeAllPropertyChangeListeners();
	}

	/**
	 * Contract dated updated listener
	 */
	private static class ContractDateUpdater implements StasObjectListener<STASContractDate>, JAPIUpdater {

		/**
		 * Listens on both the creation and the update message handlers.
		 */
		private final JSession session;

		private ContractDateUpdater(final JSession session) {
			this.session = session;
		}

		@Override
		public void newObject(final STASContractDate object, final StasConnection connection) {

			// Messages from other connections are ignored unless the
			// ACCEPT_CONTRACTS_FROM_ANY_CONNECTION JNLP property is set to any value.
			if (connection != getConnection()) {
				if (SystemPropertyReader.getJNLPProperty("ACCEPT_CONTRACTS_FROM_ANY_CONNECTION") == null) {
					return;
				}
			}

			// Looks the tradable up by its destination code. An existing tradable is repopulated
			// with an empty option group message rather than rebuilt.
			final JTradable tradable = (JTradable) session.getRefDataManager().getTradableFromCode(object.getDestination());
			if (tradable == null) {
				JTradable.createContract(object, session);
			} else {
				tradable.populate(object, new Option.OptionGroupMessage());
			}
		}

		@Override
		public StasConnection getConnection() {
			return session.getConnection();
		}

		@Override
		public void start() {
			STASContractDate.MESSAGE_HANDLER.addListener(this);

			STASContractDate.MESSAGE_HANDLER_UPD.addListener(this);
		}

		@Override
		public void stop() {
			// Detaches the shared expiry listener from every mapped tradable before clearing the
			// map.
			STASContractDate.MESSAGE_HANDLER.removeListener(this);

			STASContractDate.MESSAGE_HANDLER_UPD.removeListener(this);

			for (final Tradable t : EXT_CONTRACT_MAP.values()) {
				if (t != null) {
					t.removePropertyChangeListener("ExpiryStatus", expListener);
				}
			}
			EXT_CONTRACT_MAP.clear();
		}
	}

	private static class ContractDateDelete implements StasObjectListener<STASContractDate>, JAPIUpdater {
		JSession session;

		ContractDateDelete(final JSession session) {
			this.session = session;
		}

		/**
		 * Only messages from the session's own connection are handled.
		 */
		@Override
		public void newObject(final STASContractDate object, final StasConnection connection) {
			if (connection != getConnection()) {
				return;
			}

			final String exchange = object.getExchange();
			// While end of session is running for that exchange, the delete is queued as an
			// end-of-session event instead of being applied now.
			if (session.isEndOfSessionStarted(exchange)) {
				session.addEndOfSessionEvent(exchange, this, object);
			} else {
				final JTradable tradable = (JTradable) session.getRefDataManager().getTradableFromCode(object.getDestination());
				if (tradable != null) {
					tradable.setExpiryStatus(ExpiryStatus.EXPIRED);
				}
			}
		}

		@Override
		public StasConnection getConnection() {
			return session.getConnection();
		}

		@Override
		public void start() {
			STASContractDate.MESSAGE_HANDLER_DEL.addListener(this);
		}

		@Override
		public void stop() {
			STASContractDate.MESSAGE_HANDLER_DEL.removeListener(this);
		}

	}

	/**
	 * Subscribes or unsubscribes the enclosing tradable when the session runs the task; a null
	 * feed does nothing.
	 */
	private class SubscriptionBackgoundTask implements BackgroundTask {

		PriceFeed priceFeed;
		boolean subscribe;

		SubscriptionBackgoundTask(final PriceFeed feed, final boolean subscibe) {
			this.priceFeed = feed;
			this.subscribe = subscibe;

		}

		public void runInBackground() {
			if (priceFeed == null) {
				return;
			}
			if (subscribe) {
				priceFeed.subscribe(JTradable.this);
			} else {
				priceFeed.unsubscribe(JTradable.this);
			}
		}
	}

	private static class TradableExpiryStatusListener implements PropertyChangeListener {

		private final JSession session;

		public TradableExpiryStatusListener(final JSession session) {
			this.session = session;
		}

		/**
		 * A purged tradable is removed from reference data and from EXT_CONTRACT_MAP. The map
		 * entry is found by identity because the tradable does not store its key.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if (evt.getSource() instanceof JTradable) {
				final JTradable tradable = (JTradable) evt.getSource();
				if (tradable.getExpiryStatus() == ExpiryStatus.PURGED) {
					session.getRefDataManager().removeTradable(tradable);

					String key = null;

					for (final Map.Entry<String, JTradable> entry : EXT_CONTRACT_MAP.entrySet()) {
						if (entry.getValue() == tradable) {
							key = entry.getKey();
							break;
						}
					}
					if (key != null) {
						EXT_CONTRACT_MAP.remove(key);
					}
				}
			}
		}
	}

	/**
	 * When set, the handler replaces the contract code in getSubscriptionId.
	 */
	@Override
	public String getNGHandler() {
		return ngHandler;
	}

	public void setNGHandler(String ngHandler) {
		this.ngHandler = ngHandler;
	}

}

/*
 * Represents one commodity of an exchange, built from a StasContract. It holds the currency, the
 * tick and point values, and list models of the commodity's futures, options, strategies, cash
 * contracts, settlement markets, spot FX, CFDs and daily prompts, which other classes fill through
 * the add and remove methods. Instances come from createCommodity or from CommodtyUpdater on
 * create or update messages, are refreshed through populate by the session-level
 * StasCommodityUpdater, and are marked inactive by CommodtyDelete. link() later attaches the
 * tradables to underlying commodities found through the underlying_commodity bundle, then re-sorts
 * the lists. Display names are cached and rebuilt when the session's name translator settings
 * change, and market-price listeners start a background subscribe or unsubscribe on the session's
 * price feed.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.CommodityDisplay;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.DeliveryWeek;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.MarketPriceListener;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PrismStrategy;
import com.peltalor.api.SettlementMarket;
import com.peltalor.api.Tradable;
import com.peltalor.api.TradableComparator;
import com.peltalor.api.common.BackgroundTask;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasContract;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.util.CompoundListModel;
import com.peltalor.util.Disposable;
import com.peltalor.util.GUID;
import com.peltalor.util.OrderedListModel;
import com.peltalor.util.PropertyChangeSupportEx;
import com.peltalor.util.resourcebundle.TranslationsBundle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * PropertyChangeSupportEx supplies the firePropertyChange calls used for "shortDisplayName" and
 * "Active", and the removeAllPropertyChangeListeners call made in dispose.
 */
public class JCommodity extends PropertyChangeSupportEx implements Commodity,
        ExpiryStatusOwner, GUIDDelegate, Disposable {
    // Constants ---------------------------------------------------------------
    /**
     * The Log4j logger.
     */
    private static Logger logger = Logger.getLogger(JCommodity.class);

    /**
     * Static registry of commodities keyed by getCode(), shared by every session in the JVM;
     * createCommodity and dispose both lock it before reading or changing it.
     */
    private static final HashMap<String, JCommodity> commodityMap = new HashMap<String, JCommodity>();

    /**
     * Loaded once at class initialisation, so a missing "underlying_commodity" bundle makes
     * ResourceBundle.getBundle throw and the class fail to load. Keys are "<exchange ISO code or
     * name>.<commodity code>" and values are "<exchange>.<commodity code>", as read by
     * getCommodities.
     */
    protected static final ResourceBundle underlyingsBundle = ResourceBundle
            .getBundle("underlying_commodity");

    // Member Variables --------------------------------------------------------
    private ResourceBundle bundle = TranslationsBundle.getTranslations();
    private String name;
    private JExchange exchange;
    private String subexchange;
    private JCurrency currency;
    private ListModel prompts;
    private ListModel futures;
    private ListModel fx;
    private ListModel cfd;
    private ListModel options;
    private ListModel strategies;
    private ListModel prismStrategies;
    private ListModel cashContracts;
    private ListModel settlementMarkets;
    private CompoundListModel tradables;
    /**
     * Kept sorted by DeliveryMonth's natural order. Unlike the tradable lists it is never switched
     * to unordered, and it is not part of the tradables compound list.
     */
    private OrderedListModel deliveryMonths = new OrderedListModel(new Comparator<DeliveryMonth>() {
        @Override
        public int compare(DeliveryMonth o1, DeliveryMonth o2) {
            return  o1.compareTo(o2);
        }
    });
    private String code;
    /**
     * Package-visible cache for getFullDisplayName. It is cleared by setShortDisplayName and when
     * the translator's exchange-name or display-mode settings change.
     */
    String fullDisplayName;
    /**
     * tpp, tickSize and vop come from the contract in populate and are returned for every tradable
     * type. The cash tick-size getter returns 0 instead.
     */
    private int tpp;
    private double tickSize;
    private double vop;
    private String commodityCode;
    private final GUID guid;
    /**
     * Starts true. setExpiryStatus sets it true only for ExpiryStatus.VALID, so every other status
     * counts as inactive.
     */
    private boolean active = true;
    private JSession session;
    /**
     * showExchangeNames and commodityDisplay are the translator settings in force when the display
     * names were last built. A difference from the current settings is what invalidates the cached
     * names.
     */
    private boolean showExchangeNames;
    private CommodityDisplay commodityDisplay;
    private String shortDisplayName;
    /**
     * isLinked and underlyingCommodities hold linking state. underlyingCommodities is set by
     * startLinking and reset to null by finishLinking, so outside a link() call
     * getUnderlyingCommodities returns null.
     */
    private boolean isLinked;
    private List<Commodity> underlyingCommodities;
    private StasCommodityUpdater stasCommodityUpdater;
    /**
     * Created lazily by the first addMarketPriceListener call. It stays null until then, which
     * firePriceEvent and the listener checks allow for.
     */
    private EventListenerList marketPricelisteners;
    // Constructors ------------------------------------------------------------
    JCommodity(JExchange exchange, StasContract data) {
        // The exchange and session must be set first, because the updater registration, the list
        // setup and populate below all go through the session.
        this.exchange = exchange;
        session = exchange.getSession();
        showExchangeNames = session.getNameTranslator().exchangeNamesShown();
        commodityDisplay = exchange.getSession().getNameTranslator()
                .getCommodityDisplay();
        // register listener for updates
        stasCommodityUpdater = new StasCommodityUpdater(session, this);
        session.addPropertyChangeListener("stasObjectProperty",
                stasCommodityUpdater);
        // While the session is still downloading, these five lists are created unordered. link()
        // later switches them to ordered so their contents are re-sorted once.
        boolean sortTradables = session.isDownloadComplete();
        TradableComparator tc = new TradableComparator();
        OrderedListModel tmp;
        futures = tmp = new OrderedListModel(tc);
        tmp.setOrdered(sortTradables);
        options = tmp = new OrderedListModel(tc);
        tmp.setOrdered(sortTradables);
        strategies = tmp = new OrderedListModel(tc);
        tmp.setOrdered(sortTradables);
        cashContracts = tmp = new OrderedListModel(tc);
        tmp.setOrdered(sortTradables);
        settlementMarkets = tmp = new OrderedListModel(tc);
        tmp.setOrdered(sortTradables);

        // Always allow addition in order
        fx = tmp = new OrderedListModel(tc);
        tmp.setOrdered(true);
        cfd = tmp = new OrderedListModel(tc);
        tmp.setOrdered(true);
        prompts = tmp = new OrderedListModel(tc);
        tmp.setOrdered(true);
        // guid is final, so it must be assigned here in the constructor and not in populate. The
        // guid of a later update contract is ignored.
        guid = data.getGuid();
        // The compound list sees the parts in this order: fx, cfd, futures, options, strategies,
        // cash, settlement markets, prompts. getTradables() indexes and the walks in
        // setExpiryStatus and setFullDisplayName follow the same order.
        tradables = new CompoundListModel();
        tradables.addListModel(fx);
        tradables.addListModel(cfd);
        tradables.addListModel(futures);
        tradables.addListModel(options);
        tradables.addListModel(strategies);
        tradables.addListModel(cashContracts);
        tradables.addListModel(settlementMarkets);
        tradables.addListModel(prompts);
        // populate sets name and code and registers this commodity with its exchange. Building a
        // JCommodity therefore has side effects, which is why instances are made only through
        // createCommodity or CommodtyUpdater.
        populate(data, exchange.getSession().getRefDataManager());
        // This runs after populate because the expiry-status owner is registered under name, which
        // populate sets.
        exchange.getSession().getRefDataManager().addExpiryStatusOwner(name,
                this);
    }

    /**
     * Copies contract fields into this commodity. It is called once from the constructor and again
     * on every update from CommodtyUpdater or StasCommodityUpdater, so each call re-reads every
     * field and calls exchange.addCommodity again.
     */
    private void populate(StasContract data, JRefDataManager refDataMgr) {
        name = data.getCommodityName();
        // If exchange is null, only name is updated. Currency, code and tick data keep their
        // earlier values.
        if (exchange == null) {
            logger.error("Null exchange for " + name);
            return;
        }
        currency = refDataMgr.getCurrency(data.getCurrency());
        code = data.getDestination();
        // With no destination, code is built from the exchange and commodity names; for example
        // "EX" and "COM" give "EX/COM". CommodtyUpdater builds its map key the same way, so both
        // agree.
        if (code == null) {
            code = data.getExchangeName() + "/" + data.getCommodityName();
        }
        subexchange = data.getSubexchange();
        tpp = data.getTicksPerPoint();
        tickSize = data.getTickSize();
        vop = data.getValueOfOnePoint();
        // Adds this commodity to the exchange on every populate, not only the first.
        exchange.addCommodity(this);
    }

    // Public API --------------------------------------------------------------
    public String getName() {
        return name;
    }
    
    public String getExternalName() {
        return "";
    }

    public JExchange getExchange() {
        return exchange;
    }

    /**
     * Falls back to the exchange's name when the contract carried no subexchange.
     */
    public String getSubexchange() {
        return (subexchange != null) ? subexchange : getExchange().getName();
    }

    /**
     * Returns "?" while the currency could not be resolved from the reference data.
     */
    public String getCurrency() {
        if (currency == null)
            return "?";
        else
            return currency.getName();
    }

    public JCurrency getJCurrency() {
        return currency;
    }

    /**
     * With no resolved currency the rate is 1.0, so any value multiplied by it stays unchanged.
     */
    public double getExchangeRate() {
        if (currency == null) {
            return 1.0;
        }
        return currency.getExchangeRate();
    }

    /**
     * The collection getters call the matching load method first. Those loaders have empty bodies
     * here, so the list returned is exactly what the add methods have put into it.
     */
    public ListModel getFutures() {
        loadFutures();
        return futures;
    }

    public int getFutureCount() {
        return futures.getSize();
    }

    public ListModel getDeliveryMonths() {
        return deliveryMonths;
    }

    public JDeliveryMonth getDeliveryMonth(int year, int month, int week) {
        return JDeliveryMonth.get(this, year, month, week);
    }

    public ListModel getOptions() {
        loadOptions();
        return options;
    }

    public int getOptionCount() {
        return options.getSize();
    }

    public ListModel getStocks() {
        return null;
    }

    public int getStockCount() {
        return 0;
    }

    public ListModel getStrategies() {
        loadStrategies();
        return strategies;
    }

    public int getStrategyCount() {
        return strategies.getSize();
    }

    /**
     * Gathers the strategies of every commodity on this exchange that shares this commodity code,
     * this one included if the exchange lists it. The result is a new unordered list filled once,
     * so later additions do not appear in it; callers who need to see changes use
     * addRelatedStrategyListener.
     */
    public ListModel getRelatedStrategies() {
        List<Commodity> relatedCommodities = exchange
                .getCommoditiesForCode(getCommodityCode());
        OrderedListModel relatedStrategies = new OrderedListModel(new TradableComparator());
        relatedStrategies.setOrdered(false);
        if (relatedCommodities != null) {
            for (Commodity c : relatedCommodities) {
                ListModel strategies = c
                        .getTradables(Tradable.Type.STRATEGY);
                for (int i = 0; i < strategies.getSize(); i++) {
                    relatedStrategies.add(strategies.getElementAt(i));
                }
            }
        } else if (this.strategies instanceof OrderedListModel) {
            relatedStrategies = (OrderedListModel) this.strategies;
        }
        return relatedStrategies;
    }
    
    /**
     * The code group is looked up again on each call. remove therefore reaches only the
     * commodities grouped under the code at the time remove is called, and may differ from the set
     * that add reached.
     */
    public void addRelatedStrategyListener(ListDataListener l) {
        List<Commodity> relatedCommodities = exchange
        .getCommoditiesForCode(getCommodityCode());
        if(relatedCommodities != null) {
            for(Commodity c: relatedCommodities) {
                ListModel strategies = c.getTradables(Tradable.Type.STRATEGY);
                strategies.addListDataListener(l);
            }
        }
    }

    public void removeRelatedStrategyListener(ListDataListener l) {
        List<Commodity> relatedCommodities = exchange
        .getCommoditiesForCode(getCommodityCode());
        if(relatedCommodities != null) {
            for(Commodity c: relatedCommodities) {
                ListModel strategies = c.getTradables(Tradable.Type.STRATEGY);
                strategies.removeListDataListener(l);
            }
        }
    }
    
    public ListModel getPrompts() {
        loadPrompts();
        return prompts;
    }

    public int getPromptCount() {
        return prompts.getSize();
    }

    public ListModel getCashTradables() {
        loadCashTradables();
        return cashContracts;
    }

    public int getCashTradablesCount() {
        return cashContracts.getSize();
    }

    public ListModel getSettlementMarkets() {
        loadSettlementMarkets();
        return settlementMarkets;
    }

    public ListModel getTradables() {
        return tradables;
    }

    /**
     * CASH through STRATEGY go through the getters and so their loaders. PRISM_STRATEGY, SPOT_FX
     * and CFD return the fields directly. Any other type, STOCK for example, returns null.
     */
    public ListModel getTradables(Tradable.Type type) {
        ListModel tradables = null;
        switch (type) {
        case CASH:
            return getCashTradables();
        case DAILY_PROMPTS:
            return getPrompts();
        case FUTURE:
            return getFutures();
        case OPTION:
            return getOptions();
        case SETTLEMENT:
            return getSettlementMarkets();
        case STRATEGY:
            return getStrategies();
        case PRISM_STRATEGY:
            tradables = prismStrategies;
            break;
        case SPOT_FX:
            tradables = fx;
            break;
        case CFD:
            tradables = cfd;
            break;
        default:
            break;
        }
        return tradables;
    }

    public int getTicksPerPointFutures() {
        return tpp;
    }

    public double getTickSizeFutures() {
        return tickSize;
    }

    public int getTicksPerPointOptions() {
        return tpp;
    }

    public double getTickSizeOptions() {
        return tickSize;
    }

    public int getTicksPerPointStrategies() {
        return tpp;
    }

    /**
     * Cash contracts use the same tpp as every other type, but getTickSizeCashTradables returns 0
     * instead of tickSize.
     */
    public int getTicksPerPointCashTradables() {
        return getTicksPerPoint(Tradable.Type.CASH);
    }

    public double getTickSizeStrategies() {
        return tickSize;
    }

    public double getTickSizeCashTradables() {
        return 0;
    }

    public Price getZeroFuturesPrice() {
        return null;
    }

    public Price getZeroStocksPrice() {
        return null;
    }

    public Price getZeroOptionsPrice() {
        return null;
    }

    public Price getZeroStrategiesPrice() {
        return null;
    }

    public Price getZeroCashTradesPrice() {
        return null;
    }

    /**
     * The type argument is ignored; every type shares the commodity-wide values set in populate.
     */
    public int getTicksPerPoint(Tradable.Type type) {
        return tpp;
    }

    public double getTickSize(Tradable.Type type) {
        return tickSize;
    }

    public Price getZeroPrice(Tradable.Type type) {
        return null;
    }

    public int getPricingModel() {
        return 0;
    }

    public double getPercentChangeVolatility() throws IOException {
        return 0;
    }

    public double getPercentChangeInterestRate() throws IOException {
        return 0;
    }

    public double getLocalInterestRate() throws IOException {
        return 0;
    }

    public double getForeignInterestRate() throws IOException {
        return 0;
    }

    public int getCalculationDepth() throws IOException {
        return 0;
    }

    public double getOnePoint() {
        return vop;
    }

    public void loadFutures() {
    }

    /**
     * Every per-kind load state is the constant 2, the same value getLoadState returns directly
     * for prompts, stock, prism strategies, spot FX and CFDs.
     */
    public int getLoadStateFutures() {
        return 2;
    }

    public void loadOptions() {
    }

    public int getLoadStateOptions() {
        return 2;
    }

    public void loadStrategies() {
    }

    public int getLoadStateStrategies() {
        return 2;
    }

    public void loadCashTradables() {
    }

    public int getLoadStateCashTradables() {
        return 2;
    }

    public void loadSettlementMarkets() {
    }

    public int getLoadStateSettlementMarkets() {
        return 2;
    }

    public void loadPrompts() {
    }

    public int getLoadStatePrompts() {
        return 2;
    }

    /**
     * Types without a loader, such as SPOT_FX or CFD, fall to default and do nothing.
     */
    public void loadTradables(Tradable.Type type) {
        switch (type) {
        case CASH:
            loadCashTradables();
            break;
        case DAILY_PROMPTS:
            loadPrompts();
            break;
        case FUTURE:
            loadFutures();
            break;
        case OPTION:
            loadOptions();
            break;
        case SETTLEMENT:
            loadSettlementMarkets();
            break;
        case STRATEGY:
            loadStrategies();
            break;
        default:
            break;
        }
    }

    public int getLoadState(Tradable.Type type) {
        // 0 is returned only for types not named in the switch.
        int loadState = 0;
        switch (type) {
        case CASH:
            loadState = getLoadStateCashTradables();
            break;
        case DAILY_PROMPTS:
            loadState = 2;
            break;
        case FUTURE:
            loadState = getLoadStateFutures();
            break;
        case OPTION:
            loadState = getLoadStateOptions();
            break;
        case SETTLEMENT:
            loadState = getLoadStateSettlementMarkets();
            break;
        case STRATEGY:
            loadState = getLoadStateStrategies();
            break;
        case STOCK:
        case PRISM_STRATEGY:
        case SPOT_FX:
        case CFD:
            loadState = 2;
            break;
        default:
            break;
        }
        return loadState;
    }

    /**
     * Null listeners are ignored. The price-feed subscription is queued as a background task only
     * when the list is empty before this add, so a second listener does not subscribe again.
     */
    public void addMarketPriceListener(MarketPriceListener l) {
        if (l == null) {
            return;
        }
        if (marketPricelisteners == null) {
            marketPricelisteners = new EventListenerList();
        }
        // if first listener register for subscription
        if (marketPricelisteners.getListenerCount() == 0) {
            exchange
                    .getSession()
                    .addBackgroundTask(
                            new MarketSubscriptionBackgoundTask(exchange
                                    .getSession().getPriceFeed(), this, true));
        }
        // remove the listener so we avoid multiple copies
        marketPricelisteners.remove(MarketPriceListener.class, l);
        // Removing before adding keeps a single entry per listener. Re-adding an existing listener
        // does not raise the count and so never triggers another subscription.
        marketPricelisteners.add(MarketPriceListener.class, l);
    }

    /**
     * The unsubscribe task is queued only when this removal brings the count to 0. Removing a
     * listener that was never added leaves the count unchanged and queues nothing.
     */
    public void removeMarketPriceListener(MarketPriceListener l) {
        if (marketPricelisteners == null || l == null) {
            return;
        }
        int preRemoveCount = marketPricelisteners.getListenerCount();
        if (preRemoveCount > 0) {
            marketPricelisteners.remove(MarketPriceListener.class, l);
            // if last listener unregister from subscription
            if (marketPricelisteners.getListenerCount() == 0) {
                exchange
                        .getSession()
                        .addBackgroundTask(
                                new MarketSubscriptionBackgoundTask(exchange
                                        .getSession().getPriceFeed(), this,
                                        false));
            }
        }
    }

    /**
     * Returns true as soon as any registered MarketPriceListener reports isListeningTo for the
     * tradable, and false when there are no listeners at all.
     */
    public boolean isActiveMarketPriceListenerExist(Tradable tradable) {

        if (marketPricelisteners != null) {
            Object[] listeners = marketPricelisteners.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                // EventListenerList stores pairs of listener class and listener in one array.
                // Starting at length-2 and stepping by 2 visits each class entry; for three
                // listeners (length 6) i takes the values 4, 2 and 0.
                if (listeners[i] == MarketPriceListener.class) {

                    if (((MarketPriceListener) listeners[i + 1])
                            .isListeningTo(tradable)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    public String getCode() {
        return code;
    }

    /**
     * Orders commodities by full display name. Any object that is not a Commodity sorts after this
     * one (-1).
     */
    public int compareTo(Object o) {
        if (o instanceof Commodity) {
            return getFullDisplayName().compareTo(
                    ((Commodity) o).getFullDisplayName());
        } else
            return -1;
    }

    /**
     * The old value is read before the new translation is stored, so the property event carries
     * both the previous and the new name.
     */
    public void setShortDisplayName(String name) {
        String oldValue = this.getShortDisplayName();
        exchange.getSession().getNameTranslator().addShortTranslation(
                this.getName(), name);
        // Both caches are cleared because the full name is built from the short name; the next
        // getter calls rebuild them from the updated translator.
        shortDisplayName = null;
        fullDisplayName = null;
        this.firePropertyChange("shortDisplayName", oldValue, name);
    }

    /**
     * The own full-name cache is not touched: getFullDisplayName checks the translator's custom
     * full name before the cache, so the new translation shows on the next call. Each tradable's
     * cached full name is reset to null.
     */
    public void setFullDisplayName(String name) {
        exchange.getSession().getNameTranslator().addFullTranslation(
                this.getName(), name);
        ListModel tradables = getTradables();
        for (int i = 0; i < tradables.getSize(); i++) {
            ((Tradable) tradables.getElementAt(i)).setFullDisplayName(null);
        }
    }

    /**
     * Rebuilt when nothing is cached or when the translator's display mode differs from the last
     * one used. This method is the only place where commodityDisplay is refreshed.
     */
    public String getShortDisplayName() {

        if (shortDisplayName == null
                || commodityDisplay != exchange.getSession().getNameTranslator()
                        .getCommodityDisplay()) {
            commodityDisplay = exchange.getSession().getNameTranslator()
                    .getCommodityDisplay();
            // In CODE mode the short name is just the commodity code. The other modes start from
            // the translated or raw name.
            if (commodityDisplay == CommodityDisplay.CODE) {
                shortDisplayName = getCommodityCode();
            } else {
                // first get customised translation
                shortDisplayName = exchange.getSession().getNameTranslator()
                        .getShortName(getName());
                // if no custom translation then get HR or actual name
                if (shortDisplayName == null) {
                    // name is assigned before the lookup so the catch can fall back to it. A name
                    // missing from the translations bundle is shown unchanged.
                    try {
                        shortDisplayName = getName();
                        shortDisplayName = bundle.getString(shortDisplayName);
                    } catch (MissingResourceException e) {
                        shortDisplayName = getName();
                    }
                }
                // Example with name "X" and code "C": NAME_AND_CODE gives "X(C)", CODE_AND_NAME
                // gives "C(X)", and any other non-CODE mode gives "X".
                if (commodityDisplay == CommodityDisplay.NAME_AND_CODE) {
                    shortDisplayName += "(" + getCommodityCode() + ")";
                }
                if (commodityDisplay == CommodityDisplay.CODE_AND_NAME) {
                    shortDisplayName = getCommodityCode() + "("
                            + shortDisplayName + ")";
                }
            }
        }
        return shortDisplayName;
    }
    
    /**
     * A custom full translation always wins and is never cached. Otherwise the cached value is
     * used until the translator settings change.
     */
    public String getFullDisplayName() {
        // first check to see if we have a custom translation we should be
        // using
        String customisedFullDisplayName = exchange.getSession()
                .getNameTranslator().getFullName(getName());
        if (customisedFullDisplayName != null) {
            return customisedFullDisplayName;
        }
        // otherwise build it from the exchange and commodity display names
        if (showExchangeNames != exchange.getSession().getNameTranslator()
                .exchangeNamesShown()
                || commodityDisplay != exchange.getSession().getNameTranslator()
                        .getCommodityDisplay()) {
            // Only showExchangeNames is refreshed here. commodityDisplay is refreshed by the
            // getShortDisplayName calls below, and it stays stale on the branch that shows the
            // exchange name alone, so that branch rebuilds its name on each call.
            showExchangeNames = exchange.getSession().getNameTranslator()
                    .exchangeNamesShown();
            fullDisplayName = null;
        }
        if(fullDisplayName != null) {
            return fullDisplayName;
        }
        // With exchange names shown, the result is "<exchange short name>/<commodity short name>",
        // or just the exchange's short name when the exchange does not use commodities. Otherwise
        // it is the commodity's short name.
        if (showExchangeNames) {
            
            if(exchange.usesCommodities()) {
                fullDisplayName = exchange.getShortDisplayName() + "/"
                + getShortDisplayName();
            }
            else {
                fullDisplayName = exchange.getShortDisplayName();
            }
        } else if (fullDisplayName == null) {
            fullDisplayName = getShortDisplayName();
        }
        return fullDisplayName;
    }
    
    public void addTradable(JTradable jTradable) {
    }

    public void removeTradable(JTradable jTradable) {
    }

    /**
     * The add and remove methods act only when the field holds the list type they expect; with any
     * other list type the call does nothing. The OrderedListModel lists place the element by
     * TradableComparator only when they are ordered.
     */
    public void addFuture(JFuture jFuture) {
        if (futures instanceof OrderedListModel) {
            ((OrderedListModel) futures).addElement(jFuture);
        }
    }

    public void removeFuture(JFuture jFuture) {
        if (futures instanceof OrderedListModel) {
            ((OrderedListModel) futures).removeElement(jFuture);
        }
    }

    public void addFx(JFxSpot jFxSpot) {
        if (fx instanceof OrderedListModel) {
            ((OrderedListModel) fx).addElement(jFxSpot);
        } else if (fx instanceof DefaultListModel) {
            ((DefaultListModel) fx).addElement(jFxSpot);
        }
    }

    public void removeFx(JFxSpot jFxSpot) {
        if (fx instanceof OrderedListModel) {
            ((OrderedListModel) fx).removeElement(jFxSpot);
        } else if (fx instanceof DefaultListModel) {
            ((DefaultListModel) fx).removeElement(jFxSpot);
        }
    }

    public void addCFD(JCFD jCFD) {
        if (cfd instanceof OrderedListModel) {
            ((OrderedListModel) cfd).addElement(jCFD);
        } else if (cfd instanceof DefaultListModel) {
            ((DefaultListModel) cfd).addElement(jCFD);
        }
    }

    public void removeCFD(JCFD jCFD) {
        if (cfd instanceof OrderedListModel) {
            ((OrderedListModel) cfd).removeElement(jCFD);
        } else if (cfd instanceof DefaultListModel) {
            ((DefaultListModel) cfd).removeElement(jCFD);
        }
    }

    public void addPrompt(JPrompt jPrompt) {
        if (prompts instanceof OrderedListModel) {
            ((OrderedListModel) prompts).addElement(jPrompt);
        } else if (prompts instanceof DefaultListModel) {
            ((DefaultListModel) prompts).addElement(jPrompt);
        }
    }

    public void removePrompt(JPrompt jPrompt) {
        if (prompts instanceof OrderedListModel) {
            ((OrderedListModel) prompts).removeElement(jPrompt);
        } else if (prompts instanceof DefaultListModel) {
            ((DefaultListModel) prompts).removeElement(jPrompt);
        }
    }

    public void addSettlementMarket(SettlementMarket settlement) {
        if (settlementMarkets instanceof OrderedListModel) {
            ((OrderedListModel) settlementMarkets).add(settlement);
        } else if (settlementMarkets instanceof DefaultListModel) {
            ((DefaultListModel) settlementMarkets).addElement(settlement);
        }
    }

    public void removeSettlementMarket(SettlementMarket settlement) {
        if (settlementMarkets instanceof OrderedListModel) {
            ((OrderedListModel) settlementMarkets).remove(settlement);
        } else if (settlementMarkets instanceof DefaultListModel) {
            ((DefaultListModel) settlementMarkets).removeElement(settlement);
        }
    }

    public void addOption(JOption jOption) {
        if (options instanceof OrderedListModel) {
            ((OrderedListModel) options).addElement(jOption);
        } else if (options instanceof DefaultListModel) {
            ((DefaultListModel) options).addElement(jOption);
        }
        // make delivery month of this commodity based off other commodity (for prism flow)
        if(jOption.getCommodity() != null && jOption.getCommodity() != this) {
            // The option belongs to another commodity (the prism flow). A matching delivery month
            // is created under this commodity, and the option is added to it and moved onto it.
            JDeliveryMonth m = getEquivivalentDeliveryMonth(jOption.getDeliveryMonth());
            m.addOption(jOption);
            jOption.changeDeliveryMonth(m);
        }
    }

    public void removeOption(JOption jOption) {
        if (options instanceof OrderedListModel) {
            ((OrderedListModel) options).removeElement(jOption);
        } else if (options instanceof DefaultListModel) {
            ((DefaultListModel) options).removeElement(jOption);
        }
    }

    /**
     * Builds a delivery month under this commodity with the same year and month as the given one,
     * and the same week when it is a DeliveryWeek. A month-only source gets week -1.
     */
    private JDeliveryMonth getEquivivalentDeliveryMonth(DeliveryMonth originalDm) {
        int deliveryYear = originalDm.getDeliveryYear();
        int deliveryMonth = originalDm.getDeliveryMonth();
        int deliveryWeek = -1;
        if(originalDm instanceof DeliveryWeek) {
            deliveryWeek = ((DeliveryWeek)originalDm).getDeliveryWeek();
        }
        return JDeliveryMonth.create(this,deliveryYear, deliveryMonth, deliveryWeek);
    }
    
    /**
     * deliveryMonths is declared as an OrderedListModel, so the check holds whenever the field is
     * non-null.
     */
    public void addDeliveryMonth(JDeliveryMonth jDeliveryMonth) {
        if (deliveryMonths instanceof OrderedListModel) {
            deliveryMonths.addElement(jDeliveryMonth);
        }
    }

    public void addStrategy(JStrategy jStrategy) {
        if (strategies instanceof OrderedListModel) {
            ((OrderedListModel) strategies).addElement(jStrategy);
        } else if (strategies instanceof DefaultListModel) {
            ((DefaultListModel) strategies).addElement(jStrategy);
        }
        // make delivery month of this commodity based off other commodity (for prism flow)
        if(jStrategy.getCommodity() != null && jStrategy.getCommodity() != this) {
            // Same re-homing as in addOption: the strategy is moved onto the equivalent delivery
            // month of this commodity.
            JDeliveryMonth m = getEquivivalentDeliveryMonth(jStrategy.getDeliveryMonth());
            m.addStrategy(jStrategy);
            jStrategy.changeDeliveryMonth(m);
        }
    }

    public void removeStrategy(JStrategy jStrategy) {
        if (strategies instanceof OrderedListModel) {
            ((OrderedListModel) strategies).removeElement(jStrategy);
        } else if (strategies instanceof DefaultListModel) {
            ((DefaultListModel) strategies).removeElement(jStrategy);
        }
    }

    /**
     * Acts only when prismStrategies holds an OrderedListModel; otherwise the call does nothing.
     */
    public void addPrismStrategy(PrismStrategy pStrategy) {
        if (prismStrategies instanceof OrderedListModel) {
            ((OrderedListModel) prismStrategies).addElement(pStrategy);
        }
    }

    public void removePrismStrategy(PrismStrategy pStrategy) {
        if (prismStrategies instanceof OrderedListModel) {
            ((OrderedListModel) prismStrategies).removeElement(pStrategy);
        }
    }

    public String getCommodityCode() {
        return commodityCode;
    }

    public void setCommodityCode(String commodityCode) {
        // Only the first call takes effect: once a code is set, later calls are ignored and the
        // exchange is not re-grouped. The field is assigned before linkCommodityGroup so the
        // exchange sees the new code.
        if (this.commodityCode == null) {
            this.commodityCode = commodityCode;
            getExchange().linkCommodityGroup(this);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only two statuses are reported: VALID when active, INACTIVE otherwise.
     */
    public ExpiryStatus getExpiryStatus() {
        return isActive() ? ExpiryStatus.VALID : ExpiryStatus.INACTIVE;
    }

    public void setExpiryStatus(ExpiryStatus expStatus) {
        boolean oldValue = active;
        // Any status other than VALID, not just INACTIVE, makes the commodity inactive.
        active = expStatus == ExpiryStatus.VALID;
        if (oldValue != active) {
            // Every element of the compound list is cast to ExpiryStatusOwner, so any tradable
            // added to these lists must implement it. This walk and the event happen only when the
            // active flag actually changes.
            int size = tradables.getSize();
            for (int i = 0; i < size; i++) {
                ((ExpiryStatusOwner) tradables.getElementAt(i))
                        .setExpiryStatus(expStatus);
            }
            firePropertyChange("Active", oldValue, active);
        }
    }

    public GUID getGUID() {
        return guid;
    }

    /**
     * Uses add and remove instead of addElement and removeElement, unlike most other lists here.
     */
    public void addCash(JCash jCash) {
        if (cashContracts instanceof OrderedListModel) {
            ((OrderedListModel) cashContracts).add(jCash);
        }
    }

    public void removeCash(JCash jCash) {
        if (cashContracts instanceof OrderedListModel) {
            ((OrderedListModel) cashContracts).remove(jCash);
        }
    }

    /**
     * Registers both message updaters with the session, one for create and update messages and one
     * for delete messages.
     */
    public static void registerUpdaters(JSession session) {
        session.registerUpdater(new CommodtyUpdater(session));
        session.registerUpdater(new CommodtyDelete(session));
    }

    // Inner Classes -----------------------------------------------------------

    private static class CommodtyUpdater implements
            StasObjectListener<StasContract>, JAPIUpdater {
        /**
         * Handles create and update contract messages from the session's current connection.
         */
        private JSession session;

        private HashMap<String, JCommodity> commodityMap = new HashMap<String, JCommodity>();

        CommodtyUpdater(JSession session) {
            this.session = session;
        }

        // StasObjectListener
        // ------------------------------------------------------------
        public void newObject(StasContract object, StasConnection connection) {
            // Messages from any other connection, such as one from an earlier session connection,
            // are dropped.
            if (connection != getConnection()) {
                return;
            }
            // This updater keeps its own map, keyed by code, separate from the static map
            // used by createCommodity. An object already in the map is repopulated rather than
            // created again. stop() empties the map.
            JCommodity commodity = commodityMap.get(object.getDestination() != null
                    ? object.getDestination()
                    : object.getExchangeName() + "/" + object.getCommodityName());
            // If the exchange is not known yet, the error is logged and no commodity is created; a
            // later message for the same contract can still create it.
            if (commodity == null) {
                JExchange exchange = (JExchange) session
                        .getRefDataManager().getExchange(object.getExchangeName());
                if (exchange != null) {
                    commodity = new JCommodity(exchange, object);
                    commodityMap.put(commodity.getCode(), commodity);

                } else {
                    logger.error("Exchange " + object.getExchangeName()
                            + " not found for " + object.getDestination());
                }
            } else {
                // A known code is refreshed in place, so the instance stays the same and the
                // listeners attached to it remain valid.
                commodity.populate(object, session.getRefDataManager());
            }
        }

        /**
         * Both the create handler and the update handler feed newObject, so an update for an
         * unseen code creates the commodity.
         */
        public void start() {
            StasContract.MESSAGE_HANDLER.addListener(this);
            StasContract.MESSAGE_HANDLER_UPD.addListener(this);
        }

        public void stop() {
            StasContract.MESSAGE_HANDLER.removeListener(this);
            StasContract.MESSAGE_HANDLER_UPD.removeListener(this);
            // After the map is cleared, a restarted updater builds new commodity instances for
            // contracts it sees again.
            commodityMap.clear();
        }

        public StasConnection getConnection() {
            return session.getConnection();
        }
    }

    /**
     * Handles delete contract messages. The commodity is not removed; it is marked inactive
     * instead.
     */
    private static class CommodtyDelete implements
            StasObjectListener<StasContract>, JAPIUpdater {
        private JSession session;

        CommodtyDelete(JSession session) {
            this.session = session;
        }

        // StasObjectListener
        // ------------------------------------------------------------
        public void newObject(StasContract object, StasConnection connection) {
            if (connection != getConnection()) {
                return;
            }
            JExchange exchange = (JExchange) session
                    .getRefDataManager().getExchange(object.getExchangeName());
            if (exchange != null) {
                // The commodity is found on its exchange by commodity name, not by code. Unknown
                // exchanges or names are ignored without logging.
                JCommodity commodity = exchange.getCommodity(object
                        .getCommodityName());
                if (commodity != null) {
                    // Marking it inactive cascades to all its tradables and fires the "Active"
                    // property change, through setExpiryStatus.
                    commodity.setExpiryStatus(ExpiryStatus.INACTIVE);
                }
            }
        }

        // JAPIUpdater methods
        public void start() {
            StasContract.MESSAGE_HANDLER_DEL.addListener(this);
        }

        public void stop() {
            StasContract.MESSAGE_HANDLER_DEL.removeListener(this);
        }

        public StasConnection getConnection() {
            return session.getConnection();
        }
    }

    /**
     * Registered on the session for "stasObjectProperty" by the constructor and removed in
     * dispose. It repopulates its commodity when a contract for the same destination arrives.
     */
    private class StasCommodityUpdater implements PropertyChangeListener {

        private JSession session;
        private JCommodity commodity;

        StasCommodityUpdater(JSession session, JCommodity jCommodity) {
            this.session = session;
            commodity = jCommodity;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if ("stasObjectProperty".equals(evt.getPropertyName())) {
                Object newObject = evt.getNewValue();
                if (newObject instanceof StasContract) {
                    StasContract stasObj = (StasContract) newObject;
                    // Matches by destination only. A commodity whose code was built from exchange
                    // and commodity names never matches a contract with no destination, because
                    // equals(null) is false.
                    if (commodity.getCode().equals(stasObj.getDestination())) {
                        commodity.populate(stasObj, session
                                .getRefDataManager());
                    }
                }
            }
        }

    }
    
    /**
     * Asks the feed to subscribe to or unsubscribe from market data pricing for this commodity.
     *
     */
    private class MarketSubscriptionBackgoundTask implements BackgroundTask {
        
        private PriceFeed feed;
        private JCommodity commodity;
        private boolean subscribe;
        
        private MarketSubscriptionBackgoundTask(PriceFeed feed, JCommodity jCommodity, boolean subscribe) {
            this.feed = feed;
            this.commodity = jCommodity;
            this.subscribe = subscribe;
        }

        /**
         * Runs on the session's background task thread, so subscribing and unsubscribing never
         * block the caller of addMarketPriceListener or removeMarketPriceListener.
         */
        public void runInBackground() {
            if(subscribe) {
                feed.subscribeMarket(commodity);
            }
            else {
                feed.unsubscribeMarket(commodity);
            }
        }
    }

    /**
     * Delivers the event to every registered MarketPriceListener, last added first, on the calling
     * thread.
     */
    public void firePriceEvent(PriceEvent evt) {
        if (marketPricelisteners != null) {
            Object[] listeners = marketPricelisteners.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == MarketPriceListener.class) {
                    ((MarketPriceListener) listeners[i + 1]).priceChange(evt);
                }
            }
        }
    }

    /**
     * Links this commodity's tradables to their underlying commodities. The underlying commodity
     * list is looked up in {@link JCommodity#underlyingsBundle} by exchange ISO code or exchange
     * name joined with {@link Commodity#getCommodityCode()} by a '.', falling back to the
     * exchange's commodities with the same commodity code.
     */
    void link() {
        // Runs at most once: after the first call, even one that throws, isLinked stays true and
        // later calls do nothing.
        if (!isLinked()) {
            startLinking();
            try {
                // Prompts, strategies and options are cast to their concrete types. An element of
                // another type in these lists makes the cast throw, and finishLinking still runs.
                for (int i=0;i<prompts.getSize();i++) {
                    ((JPrompt) prompts.getElementAt(i)).link();
                }
                // The exchange counts as PRISM either by its behaviour or by its name, compared
                // ignoring case; its strategies are then RemotePrismStrategy instances, not
                // JStrategy.
                boolean isPrism = Exchange.ExchangeBehaviour.PRISM == getExchange()
                        .getExchangeBehaviour() || "PRISM"
                        .equalsIgnoreCase(getExchange().getName());
                for (int i=0;i<strategies.getSize();i++) {
                    if (isPrism) {
                        ((RemotePrismStrategy) strategies.getElementAt(i)).link();
                    }
                    else {
                        ((JStrategy) strategies.getElementAt(i)).link();
                    }
                }
                for (int i=0;i<options.getSize();i++) {
                    ((JOption) options.getElementAt(i)).link();
                }
                // set settlement markets as underlying if there are no futures
                if (futures.getSize() == 0) {
                    // Settlement markets are linked only when the commodity has no futures.
                    for (int i=0;i<settlementMarkets.getSize();i++) {
                        ((JSettlementMarket) settlementMarkets.getElementAt(i)).link();
                    }
                }

                // Re-sort the lists, so the discrete elements get inserted
                // into the right spot
                ((OrderedListModel) futures).setOrdered(true);
                ((OrderedListModel) options).setOrdered(true);
                ((OrderedListModel) strategies).setOrdered(true);
                ((OrderedListModel) cashContracts).setOrdered(true);
                ((OrderedListModel) settlementMarkets).setOrdered(true);
            } finally {
                // Clears underlyingCommodities and marks the commodity linked even when linking
                // failed part-way.
                finishLinking();
            }
        }
    }
    
    /**
     * Looks up "<exchangeNameOrISO>.<commodityCode>" in the underlyings bundle. For example, a
     * value "DEF.Y" gives the commodities with code Y on exchange DEF. A missing key, an unknown
     * exchange, or a value that does not split into exactly two parts on '.' returns null.
     */
    private List<Commodity> getCommodities(String exchangeNameOrISO,
            String commodityCode) {
        List<Commodity> result = null;
        try {
            // ResourceBundle.getString throws MissingResourceException for an absent key rather
            // than returning null; the empty catch turns that into a null result.
            String value = underlyingsBundle.getString(exchangeNameOrISO + "."
                    + commodityCode);
            if (value != null && exchange != null) {
                String[] exchangeCommodity = value.split("\\.");
                if (exchangeCommodity.length == 2) {
                    JExchange exch = (JExchange) exchange.getSession()
                            .getRefDataManager()
                            .getExchange(exchangeCommodity[0]);
                    if (exch != null) {
                        result = exch
                                .getCommoditiesForCode(exchangeCommodity[1]);
                    }
                }
            }
        } catch (MissingResourceException e) {
        }
        return result;
    }
    
    /**
     * Chooses underlying commodities in three tiers: bundle entry by upper-cased ISO code, then by
     * upper-cased exchange name, then this exchange's commodities sharing the commodity code.
     * Locale.ENGLISH keeps the upper-casing independent of the default locale, so keys match the
     * bundle's spelling.
     */
    protected void startLinking() {
        isLinked = false;
        underlyingCommodities = null;
        String isoCode = getExchange().getISOCode();
        if (isoCode != null) {
            underlyingCommodities = getCommodities(isoCode.toUpperCase(Locale.ENGLISH),
                    getCommodityCode());
        }
        if (underlyingCommodities == null) {
            String exName = getExchange().getName();
            if (exName != null) {
                underlyingCommodities = getCommodities(exName.toUpperCase(Locale.ENGLISH),
                        getCommodityCode());
            }
        }
        // The last fallback can itself be null when the exchange has no group for this code.
        if (underlyingCommodities == null) {
            underlyingCommodities = exchange
                    .getCommoditiesForCode(getCommodityCode());
        }
    }

    protected void finishLinking() {
        underlyingCommodities = null;
        isLinked = true;
    }

    protected boolean isLinked() {
        return isLinked;
    }
    
    /**
     * Lists and combo boxes render the commodity by its short display name.
     */
    public String toString() {
        return getShortDisplayName();
    }
    
    /**
     * Equality depends only on name, so commodities with the same name on different exchanges are
     * equal.
     */
    public boolean equals(Object obj) {
        return ((obj instanceof JCommodity) && (name.equals(((JCommodity) obj).name)));
    }
    
    /**
     * After this call exchange and currency are null, so getters that go through the exchange can
     * no longer be used; the instance must be discarded.
     */
    public void dispose() {
        currency = null;
        // be nice re dispose if necessary
        disposeAll(deliveryMonths);
        // Each list has its elements disposed before it is cleared, so Disposable tradables are
        // released before the list drops them.
        if (deliveryMonths instanceof OrderedListModel)
            deliveryMonths.clear();
        disposeAll(cashContracts);
        if (cashContracts instanceof OrderedListModel)
            ((OrderedListModel)cashContracts).clear();
        disposeAll(cfd);
        if (cfd instanceof OrderedListModel)
            ((OrderedListModel)cfd).clear();
        disposeAll(futures);
        if (futures instanceof OrderedListModel)
            ((OrderedListModel)futures).clear();
        disposeAll(fx);
        if (fx instanceof OrderedListModel)
            ((OrderedListModel)fx).clear();
        disposeAll(options);
        if (options instanceof OrderedListModel)
            ((OrderedListModel)options).clear();
        disposeAll(prompts);
        if (prompts instanceof OrderedListModel)
            ((OrderedListModel)prompts).clear();
        disposeAll(settlementMarkets);
        if (settlementMarkets instanceof OrderedListModel)
            ((OrderedListModel)settlementMarkets).clear();
        disposeAll(strategies);
        if (strategies instanceof OrderedListModel)
            ((OrderedListModel)strategies).clear();
        // The compound list still holds the now-cleared part lists, so this walk covers whatever
        // they contain at this point.
        disposeAll(tradables);        
        // The entry is removed only when it still maps to this instance, so disposing a replaced
        // commodity never evicts the newer one stored under the same code.
        synchronized (commodityMap) {
            if (commodityMap.get(code) == this) {
                commodityMap.remove(code);
            }
        }
        exchange = null;
        // Detaching from the session and dropping every property listener stops further
        // repopulation and events for the disposed commodity.
        session.removePropertyChangeListener("stasObjectProperty", stasCommodityUpdater);
        removeAllPropertyChangeListeners();
    }
    
    /**
     * Elements that are not Disposable are left as they are; the list is not changed here.
     */
    private void disposeAll(ListModel lm) {
        Object obj;
        for (int i = 0; i < lm.getSize(); i++) {
            obj = lm.getElementAt(i);
            if (obj instanceof Disposable) {
                if (obj != null) ((Disposable)obj).dispose();
            }
        }
    }

    /**
     * Returns false only for exchanges with OSE or TSE behaviour. A null exchange or a null
     * behaviour gives true.
     */
    public boolean isCodeSameForTradables() {
        Exchange ex = getExchange();
        if (ex != null) {
            Exchange.ExchangeBehaviour exbr = ex.getExchangeBehaviour();
            if (exbr != null) {
                if (exbr == Exchange.ExchangeBehaviour.OSE
                        || exbr == Exchange.ExchangeBehaviour.TSE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the registered commodity for the contract's destination, creating and registering
     * one when none exists. It returns null when the contract's exchange is unknown.
     */
    public static JCommodity createCommodity(StasContract stasCommodity,
            JRefDataManager refDataMgr) {
        JCommodity commodity;
        // The check and the insert happen under one lock, so two threads asking for the same
        // destination get the same instance.
        synchronized (commodityMap) {
            JCommodity existing = commodityMap
                    .get(stasCommodity.getDestination());
            if (existing == null) {
                JExchange exchange = (JExchange) refDataMgr
                        .getExchange(stasCommodity.getExchangeName());
                if (exchange != null) {
                    existing = new JCommodity(exchange, stasCommodity);
                    // Stored under getCode(), which equals the destination when the contract has
                    // one, so the next call with that destination finds this entry.
                    commodityMap.put(existing.getCode(), existing);
                } else {
                    logger.error("Exchange "
                            + stasCommodity.getExchangeName()
                            + " not found for "
                            + stasCommodity.getDestination());
                }
            }
            commodity = existing;
        }
        return commodity;
    }
    
    /**
     * Non-null only while link() runs, between startLinking and finishLinking, and even then only
     * if one of the lookup tiers found commodities.
     */
    List<Commodity> getUnderlyingCommodities() {
        return underlyingCommodities;
    }
    
}

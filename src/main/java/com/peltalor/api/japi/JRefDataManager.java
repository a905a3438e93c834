/*
 * Holds the reference data of one session: exchanges and trader accounts in sorted list models,
 * tradables indexed by code, currencies, expiry-status owners, order reports for replay, and
 * synthetic exchange managers keyed by feature id. doWhenLoggedIn waits for login and then builds
 * the synthetic exchanges on the Swing event thread, and loaders add exchanges, accounts and
 * tradables before calling link. Lookups such as getExchange and getTradableFromCode check the
 * primary maps first and fall back to the synthetic exchanges. prepareShutdown stores the
 * synthetic managers and then calls reset, which disposes accounts and exchanges and clears the
 * state so the instance can be reused. Display naming settings go through the session's shared
 * NameTranslator and fire property changes.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.CommodityDisplay;
import com.peltalor.api.Exchange;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.PriceInfoProvider;
import com.peltalor.api.Priceable;
import com.peltalor.api.RefDataManager;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.SessionEvent;
import com.peltalor.api.SessionListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.api.common.NameTranslator;
import com.peltalor.api.common.prices.AbstractPrice;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.api.exchange.SyntheticExchange;
import com.peltalor.api.exchange.SyntheticExchangeManager;
import com.peltalor.core.algo.AlgoManager;
import com.peltalor.core.common.policies.SupportedExchanges;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.util.OrderedListModel;
import com.peltalor.util.PropertyChangeSupportEx;
import com.peltalor.util.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Reference table manager: contains loaded exchanges, tradables, traders,
 * etc...
 * 
 */
public class JRefDataManager extends PropertyChangeSupportEx implements RefDataManager {
    private static final Logger LOGGER = Logger.getLogger(JRefDataManager.class);

    private static final String SEPARATOR = "/";

    /**
     * Orders exchanges by name, with every synthetic exchange after all non-synthetic ones; for
     * example [SynthA, LIFFE, CME] sorts to CME, LIFFE, SynthA. Elements that are not both
     * Exchanges compare as equal.
     */
    private final OrderedListModel exchanges = new OrderedListModel(new Comparator() {
	@Override
	public int compare(Object e1, Object e2) {
	    if (e1 instanceof Exchange && e2 instanceof Exchange) {
		if (e1 instanceof SyntheticExchange && !(e2 instanceof SyntheticExchange)) {
		    return 1;
		} else if (e2 instanceof SyntheticExchange && !(e1 instanceof SyntheticExchange)) {
		    return -1;
		} else {
		    return (((Exchange) e1).getName()).compareTo(((Exchange) e2).getName());
		}
	    } else {
		return 0;
	    }
	}
    });

    /**
     * Orders accounts by name; pairs that are not both TraderAccounts compare as equal.
     */
    private final OrderedListModel accounts = new OrderedListModel(new Comparator() {
	@Override
	public int compare(Object account1, Object account2) {
	    if (account1 instanceof TraderAccount && account2 instanceof TraderAccount) {
		return (((TraderAccount) account1).getName()).compareTo(((TraderAccount) account2).getName());
	    } else {
		return 0;
	    }
	}
    });

    private final DefaultListModel orderTypes = new DefaultListModel();

    /**
     * Synthetic exchanges by name.
     */
    private final Map<String, Exchange> syntheticExchangeMap = new HashMap<String, Exchange>();

    /**
     * A feature id may map to null after prepareShutdown has stored its manager;
     * createSyntheticExchange treats such an entry as absent, and findTradable skips it.
     */
    private final Map<Integer, SyntheticExchangeManager> syntheticExchangeManagers = new HashMap<Integer, SyntheticExchangeManager>();

    /**
     * Tradables by code.
     */
    private final Map<String, Tradable> tradableFromCode = new HashMap<String, Tradable>();

    /**
     * Tradables under the extra code given to addTradable; a null or blank code is not stored.
     */
    private final Map<String, Tradable> tradableCodeCFIMap = new HashMap<String, Tradable>();

    /**
     * Filled by addReport, exposed read-only by getReports and emptied by reset.
     */
    private final List<StasOrderInfo> reportList = new ArrayList<StasOrderInfo>();
    /**
     * The 'owner' of each expiry status, by GUID.
     */
    private final Map<String, ExpiryStatusOwner> expStatusOwners;

    private final JMarginManager marginManager;

    private final Map<String, JCurrency> currencyMap = new HashMap<String, JCurrency>();
    private final DefaultListModel currencyList = new DefaultListModel();

    /**
     * Set by link and cleared by reset, so linking runs once per load.
     */
    private boolean linked = false;

    final NameTranslator nameTranslator;

    private String defaultAccount;

    private AlgoManager algoManager;

    protected final JSession jsession;

    private PrismExchange prismExchange;

    protected final Map<String, JTraderAccount> accountMap = new HashMap<String, JTraderAccount>();

    /**
     * The name translator comes from the session, so display settings are shared with it; the
     * margin manager is made once here and is only reset later, never replaced.
     */
    JRefDataManager(final JSession session) {
	jsession = session;
	nameTranslator = session.getNameTranslator();
	marginManager = new JMarginManager(session);
	expStatusOwners = new HashMap<String, ExpiryStatusOwner>();
    }

    /**
     * The listener acts on the first login event only, then unregisters itself, so synthetic
     * exchanges are built once per call of this method.
     */
    void doWhenLoggedIn() {
	jsession.addSessionListener(new SessionListener() {
	    public void stateChanged(final SessionEvent evt) {
		// event type 0 with session state 3: session fully logged in
		if ((evt.getType() == 0)
			&& (jsession.getSessionState() == 3)) {
		    // Creation is posted to the Swing event thread rather than run inside the session
		    // callback.
		    SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			    createSyntheticExchange();
			}
		    });
		    jsession.removeSessionListener(this);
		}
	    }

	    public void forcedLogout(final String reason) {
	    }

	});
    }

    public Map<String, ExpiryStatusOwner> getExpiryStatusOwners() {
	return expStatusOwners;
    }

    public int getExpiryStatusOwnerCount() {
	return expStatusOwners.size();
    }

    public ExpiryStatusOwner getExpiryStatusOwner(final String guid) {
	return (expStatusOwners.get(guid));
    }

    /**
     * A null guid is ignored; a repeated guid replaces the earlier owner.
     */
    public void addExpiryStatusOwner(final String guid, final ExpiryStatusOwner expStatusOwner) {
	if (guid != null) {
	    expStatusOwners.put(guid, expStatusOwner);
	}
    }

    public void removeExpiryStatusOwner(final String guid) {
	expStatusOwners.remove(guid);
    }

    /**
     * Get an enumeration of the exchanges
     * 
     * @return the exchanges
     */
    @Override
    public ListModel getExchanges() {
	return exchanges;
    }

    public int getExchangeCount() {
	return exchanges.getSize();
    }

    @Override
    public Exchange getExchange(final String name) {
	// A case-insensitive match on name or short display name wins at once. An exact ISO code match
	// is kept only while it is unique: if exchanges A and B both carry ISO code XABC, a lookup of
	// XABC finds A, then B clears the result and stops further ISO matching, though a later name
	// match can still win.
	Exchange result = null;
	synchronized (exchanges) {
	    boolean duplicateISO = false;
	    for (int i = 0; i < exchanges.size(); i++) {
		final Exchange exchange = (Exchange) exchanges.get(i);
		final String exchangeISOCode = exchange.getISOCode();
		if (exchange.getName().equalsIgnoreCase(name)
			|| exchange.getShortDisplayName().equalsIgnoreCase(name)) {
		    result = exchange;
		    break;
		} else if ((!duplicateISO) && (exchangeISOCode != null) && (exchangeISOCode.length() > 0)
			&& (exchangeISOCode.equals(name))) {
		    if (result == null) {
			result = exchange;
		    } else {
			duplicateISO = true;
			result = null;
		    }
		}
	    }
	}
	// Falls back to the synthetic exchanges, matched by exact name.
	if (result == null) {
	    result = syntheticExchangeMap.get(name);
	}
	return result;
    }

    /**
     * Removing first means the list holds the exchange once; it is also registered by name so
     * getExchange can find it.
     */
    public void addSyntheticExchange(final Exchange exchange) {
	if (exchanges.contains(exchange)) {
	    exchanges.remove(exchange);
	}
	exchanges.addElement(exchange);
	syntheticExchangeMap.put(exchange.getName(), exchange);
    }

    /**
     * Expects a manager registered for the id.
     */
    public Exchange getSyntheticExchange(final int syntheticId) {
	return syntheticExchangeManagers.get(syntheticId).getExchange();
    }

    public SyntheticExchangeManager getSyntheticExchangeManager(final int syntheticId) {
	return syntheticExchangeManagers.get(syntheticId);
    }

    /**
     * The builder may return null, and then the feature is switched off in the session; otherwise
     * the manager is registered, its exchange added to the list, and it is attached to the
     * session's order manager.
     */
    private void initialiseSyntheticExchange(final SyntheticExchangeManager.Builder seb, final int feature) {
	final SyntheticExchangeManager se = seb.create(jsession);
	if (se != null) {
	    syntheticExchangeManagers.put(feature, se);
	    final OrderManager om = jsession.getOrderManager();
	    addSyntheticExchange(se.getExchange());
	    se.addToOrderManager(om);
	} else {
	    jsession.disableFeature(feature);
	}
    }

    /**
     * Features that already have a non-null manager are skipped, so a repeat call only fills gaps,
     * including entries nulled by prepareShutdown.
     */
    private void createSyntheticExchange() {
	for (final Integer feature : SupportedExchanges.getSyntheticExchangeList(jsession)) {
	    if ((syntheticExchangeManagers.containsKey(feature)) && (syntheticExchangeManagers.get(feature) != null)) {
		continue;
	    }
	    // the Prism synthetic exchange
	    if ((feature.intValue() == SupportedExchanges.PRISM) && (jsession.isPrismServerEnabled())) {
		// The remote manager is registered directly; its exchange is not added to the list or the
		// order manager here.
		syntheticExchangeManagers.put(feature, new RemotePrismManager(jsession));
	    } else {
		final SyntheticExchangeManager.Builder seb = SupportedExchanges
			.getSyntheticExchangeCreators(jsession).get(feature);
		// Other features need both a builder and feature support in the session.
		if ((seb != null) && (jsession.isFeatureSupported(feature.intValue()))) {
		    initialiseSyntheticExchange(seb, feature);
		}
	    }
	}
    }

    @Override
    public Tradable getTradableFromCode(final String code) {

	Tradable result = findTradable(code);

	// When Config.isOlderThan(5.00d) holds, a miss is retried with the code's segments reordered
	// by swapCode.
	if ((result == null) && (Config.isOlderThan(5.00d))) {
	    final String swappedCode = swapCode(code);
	    if (swappedCode != null) {
		result = findTradable(swappedCode);
	    }
	}
	return result;
    }

    /**
     * Looks up by code, then by the extra code, then asks each non-null synthetic manager in turn
     * until one returns a tradable; the order of managers follows HashMap iteration.
     */
    private Tradable findTradable(final String code) {
	Tradable tradable = tradableFromCode.get(code);
	if (tradable == null) {
	    tradable = tradableCodeCFIMap.get(code);
	}
	for (final SyntheticExchangeManager sExMgr : syntheticExchangeManagers.values()) {
	    if (tradable != null) {
		break;
	    }
	    if (sExMgr != null) {
		tradable = sExMgr.getTradableFromCode(code);
	    }
	}
	return (tradable);
    }

    /**
     * With more than three segments the first and last swap and the middle keeps its order:
     * A/B/C/D becomes D/B/C/A. With three or fewer all segments reverse: A/B/C becomes C/B/A and
     * A/B becomes B/A.
     */
    private String swapCode(final String code) {

	final String[] contractCodeElements = code.split(SEPARATOR);
	if (contractCodeElements != null) {
	    final StringBuilder contractCode = new StringBuilder();
	    if (contractCodeElements.length > 3) {
		contractCode.append(contractCodeElements[contractCodeElements.length - 1]).append(SEPARATOR);
		for (int i = 1, j = contractCodeElements.length - 1; i < j; i++) {
		    contractCode.append(contractCodeElements[i]).append(SEPARATOR);
		}
		contractCode.append(contractCodeElements[0]);
	    } else {
		for (int i = contractCodeElements.length; i > 0; i--) {
		    contractCode.append(contractCodeElements[i - 1]);
		    if (i > 1) {
			contractCode.append(SEPARATOR);
		    }
		}
	    }
	    return (contractCode.toString());
	}
	return (null);
    }

    /**
     * Gets a ListModel of TraderAccounts.
     */
    @Override
    public ListModel getTraderAccounts() {
	return accounts;
    }

    public int getTraderAccountCount() {
	return accounts.getSize();
    }

    /**
     * Get the Order types list.
     * 
     * @return orderTypes as a list model.
     */
    public ListModel getOrderTypeNames() {
	return orderTypes;
    }

    @Override
    public JTraderAccount getTraderAccount(final String name) {
	// Exact-name lookup; returns null for an unknown name.
	return (accountMap.get(name));
    }

    /**
     * Unlike getCurrency, this never creates a currency.
     */
    public boolean isCurrencyAvailable(final String name) {
	return ((name != null) && (currencyMap.containsKey(name)));
    }

    @Override
    public JCurrency getCurrency(final String name) {
	// A null name returns null without creating anything.
	if (name == null) {
	    return null;
	}
	JCurrency result = currencyMap.get(name);
	// First request for a name creates the currency and adds it to both the map and the list
	// model, so later calls return the same object.
	if (result == null) {
	    result = new JCurrency(name);
	    currencyMap.put(name, result);
	    currencyList.addElement(result);
	}
	return result;
    }

    @Override
    public ListModel getCurrencies() {
	return currencyList;
    }

    @Override
    public TraderAccount getDefaultTraderAccount() {
	// Returns null until setDefaultAccount names an account that addAccount has registered.
	return getTraderAccount(defaultAccount);
    }

    /**
     * Remove any cached full display names of commodities and tradables.
     */
    private void removeCashedFullNames() {
	// Clears cached full display names so they are rebuilt; exchanges that use commodities are
	// walked through their commodities to their tradables, others through their tradables
	// directly.
	final ListModel exchanges = getExchanges();
	for (int i = 0; i < exchanges.getSize(); i++) {
	    final Exchange exchange = (Exchange) exchanges.getElementAt(i);
	    if (exchange.usesCommodities()) {
		final ListModel commodities = exchange.getCommodities();
		for (int j = 0; j < commodities.getSize(); j++) {
		    final Commodity commodity = (Commodity) commodities.getElementAt(j);
		    commodity.setFullDisplayName(null);
		    final ListModel tradables = commodity.getTradables();
		    for (int k = 0; k < tradables.getSize(); k++) {
			final Tradable tradable = (Tradable) tradables.getElementAt(k);
			tradable.setFullDisplayName(null);
		    }
		}
	    } else {
		final ListModel tradables = exchange.getTradables();
		for (int j = 0; j < tradables.getSize(); j++) {
		    final Tradable tradable = (Tradable) tradables.getElementAt(j);
		    tradable.setFullDisplayName(null);
		}
	    }
	}
    }

    public void showExchangeNames(final boolean show) {
	nameTranslator.showExchangeNames(show);
    }

    public boolean exchangeNamesShown() {
	return (nameTranslator.exchangeNamesShown());
    }

    /**
     * Get load state.
     * 
     * @return the state of loading
     */
    public int getLoadStateExchanges() {
	// Returns the fixed value 2 whatever the load progress.
	return (2);
    }

    public Price createPrice(final Tradable tradable, final int volume, final double price, final boolean implied,
	    final boolean indicative, final int priceType, final RoundingPreferences round) {
	// The format is chosen by the tradable's ticks per point and tick size, and the rounding
	// preferences apply when the number is turned into a price.
	final AbstractPriceFormat pf = (AbstractPriceFormat) getPriceFormat(tradable);
	final AbstractPrice tmp = (AbstractPrice) pf.getPriceFor(price, volume, round);
	tmp.setPriceType(priceType);
	tmp.setIndicativeFlag(indicative);
	tmp.setImpliedFlag(implied);
	return tmp;
    }

    public Price createPrice(final Tradable tradable, final int volume, final String price, final boolean implied,
	    final boolean indicative, final int priceType) {
	final AbstractPriceFormat pf = (AbstractPriceFormat) getPriceFormat(tradable);
	final AbstractPrice tmp = pf.getPriceFor(price);
	// An unparsable string yields null, returned without setting type or flags.
	if (tmp == null) {
	    return null;
	}
	tmp.setPriceType(priceType);
	tmp.setIndicativeFlag(indicative);
	tmp.setImpliedFlag(implied);
	return tmp;
    }

    public PriceFormat getPriceFormat(final Tradable tradable) {
	return AbstractPriceFormat.getInstance(tradable.getTicksPerPoint(), tradable.getTickSize(), tradable);
    }

    @Override
    public PriceFormat getPriceFormat(final int tpp, final double tickSize) {
	return AbstractPriceFormat.getInstance(tpp, tickSize, null);
    }

    /**
     * Load the name translator state from preferences.
     * 
     * @param node
     *            The root preference node for this loading.
     */
    public void loadState(final Preferences node) {
	nameTranslator.loadState(node);
    }

    /**
     * Save the name translator state to preferences.
     * 
     * @param node
     *            The root preference node for this saving.
     */
    public void saveState(final Preferences node) {
	nameTranslator.saveState(node);
    }

    /**
     * The account goes into the sorted list for display and into the name map for
     * getTraderAccount.
     */
    public void addAccount(final JTraderAccount jTraderAccount) {
	accounts.addElement(jTraderAccount);
	accountMap.put(jTraderAccount.getName(), jTraderAccount);
    }

    public void removeAccount(final JTraderAccount jTraderAccount) {
	accounts.removeElement(jTraderAccount);
	accountMap.remove(jTraderAccount.getName());
    }

    void addExchange(final Exchange exchange) {
	exchanges.addElement(exchange);
    }

    void addTradable(final Tradable tradable) {
	addTradable(tradable, null);
    }

    /**
     * Indexes the tradable under its code and, for a Priceable, under subscription id 0 as well,
     * so either key resolves it in findTradable.
     */
    void addTradable(final Tradable tradable, final String code) {
	if (tradable != null) {
	    tradableFromCode.put(tradable.getCode(), tradable);
	    if (tradable instanceof Priceable) {
		tradableFromCode.put(((Priceable) tradable).getSubscriptionId(0), tradable);
	    }
	    if ((code != null) && (code.trim().length() > 0)) {
		tradableCodeCFIMap.put(code, tradable);
	    }
	}
    }

    void removeTradable(final Tradable tradable) {
	if (tradable != null) {
	    // The subscription key is removed only while it still maps to this tradable, so another
	    // tradable now using that key stays reachable.
	    final Tradable tradableRemoved = tradableFromCode.remove(tradable.getCode());
	    if ((tradable instanceof Priceable)
		    && (tradableFromCode.get(((Priceable) tradable).getSubscriptionId(0)) == tradable)) {
		tradableFromCode.remove(((Priceable) tradable).getSubscriptionId(0));
	    }
	    // Removes one extra-code entry whose value is the tradable found under the code; if
	    // nothing was under the code, no entry matches.
	    tradableCodeCFIMap.values().remove(tradableRemoved);
	}
    }

    public void setDefaultAccount(final String defaultAccount) {
	this.defaultAccount = defaultAccount;
    }

    /**
     * Links the underneath objects hierarchies once all objects are created and
     * registered so that these map the same actual underneath objects.
     */
    public void link() {
	// Runs once; later calls do nothing until reset clears the flag.
	if (!linked) {
	    // Only JExchange elements are linked; other exchanges are skipped.
	    for (int i = 0; i < exchanges.getSize(); i++) {
		final Object exchange = exchanges.get(i);
		if (exchange instanceof JExchange) {
		    ((JExchange) exchange).link();
		}
	    }
	    linked = true;
	}
    }

    void prepareShutdown() {
	LOGGER.warn("Preparing shutdown...");
	// For each supported synthetic feature with a builder, stores the manager's state and nulls
	// its entry while keeping the key, so createSyntheticExchange rebuilds it later.
	for (final Integer feature : SupportedExchanges.getSyntheticExchangeList(jsession)) {
	    if (jsession.isFeatureSupported(feature.intValue())) {
		final SyntheticExchangeManager.Builder seb = SupportedExchanges
			.getSyntheticExchangeCreators(jsession).get(feature);
		if (seb != null) {
		    final SyntheticExchangeManager se = syntheticExchangeManagers.get(feature);
		    if (se != null) {
			seb.store(se);
			syntheticExchangeManagers.put(feature, null);
		    }
		}
	    }
	}
	// Reset runs after storing so the managers are saved before their exchanges are disposed.
	reset();
    }

    /**
     * Stores the manager without removing it; does nothing when the builder or the manager is
     * missing.
     */
    public void saveSyntheticExchange(final int syntheticExchange) {
	final SyntheticExchangeManager.Builder seb = SupportedExchanges
		.getSyntheticExchangeCreators(jsession).get(syntheticExchange);
	final SyntheticExchangeManager se = getSyntheticExchangeManager(syntheticExchange);
	if ((seb != null) && (se != null)) {
	    seb.store(se);
	}
    }

    AlgoManager getAlgoManager() {
	// The Spring context is built from AlgoManager.xml on the classpath on first use, and the bean
	// is cached for later calls.
	if (algoManager == null) {
	    final ApplicationContext factory = new ClassPathXmlApplicationContext("AlgoManager.xml");
	    algoManager = (AlgoManager) factory.getBean("AlgoManager");
	}
	return algoManager;
    }

    /**
     * Get the margin manager.
     * 
     * @return the margin manager.
     */
    public JMarginManager getRatingMgr() {
	return marginManager;
    }

    /**
     * reset this ref data manager so that it can be reused.
     */
    public void reset() {
	// Synthetic exchange managers, the algo manager and the Prism exchange are not cleared here;
	// prepareShutdown nulls the manager entries before calling reset.
	marginManager.reset();
	currencyList.clear();
	accounts.clear();
	orderTypes.clear();
	currencyMap.clear();
	expStatusOwners.clear();
	tradableFromCode.clear();
	tradableCodeCFIMap.clear();
	syntheticExchangeMap.clear(); // reset map of synthetic exchanges
	reportList.clear();
	// Accounts are disposed before the map is cleared, and exchanges before the list is cleared,
	// so each object is still reachable when disposed.
	for (final JTraderAccount jt : accountMap.values()) {
	    if (jt != null) {
		jt.dispose();
	    }
	}
	accountMap.clear();
	// dispose of all of the exchanges
	for (int i = 0; i < exchanges.getSize(); i++) {
	    final Exchange ex = (Exchange) exchanges.getElementAt(i);
	    if ((ex != null) && (ex instanceof JExchange)) {
		((JExchange) ex).dispose();
	    }
	}
	exchanges.clear();
	// Also clears the delivery month map held by JDeliveryMonth.
	JDeliveryMonth.clearMonthMap();
	defaultAccount = null;
	linked = false;
	// Listeners are dropped, so anyone watching naming changes must register again after a reset.
	removeAllPropertyChangeListeners();
    }

    /**
     * Return an unmodifiable list of StasOrderInfos for replay.
     * 
     * @return Unmodifiable list of StasOrderInfo
     */
    public List<StasOrderInfo> getReports() {
	// The view is read-only for callers but reflects reports added later.
	return Collections.unmodifiableList(reportList);
    }

    public void addReport(final StasOrderInfo report) {
	reportList.add(report);
    }

    public PriceInfoProvider getPriceInfoProvider(final Tradable tradable) {
	// Returns null for every tradable.
	return (null);
    }

    /**
     * Gets the commodity display.
     * 
     * @return CommodityDisplay
     */
    public CommodityDisplay getCommodityDisplay() {
	return nameTranslator.getCommodityDisplay();
    }

    /**
     * Sets the commodity display to use
     * 
     * @param commodityDisplay
     *            CommodityDisplay
     */
    public void setCommodityDisplay(final CommodityDisplay commodityDisplay) {
	final CommodityDisplay old = nameTranslator.getCommodityDisplay();
	nameTranslator.setCommodityDisplay(commodityDisplay);
	// Listeners receive the display in force before the change and the new one.
	firePropertyChange("commodityNaming", old, commodityDisplay);
    }

    public boolean isShortMonths() {
	return nameTranslator.getShortMonths();
    }

    public void setShortMonths(final boolean v) {
	// Fires only on an actual change, so the old value is always the opposite of the new one.
	if (v != nameTranslator.getShortMonths()) {
	    nameTranslator.setShortMonths(v);
	    firePropertyChange("monthNaming", !v, v);
	}
    }
}

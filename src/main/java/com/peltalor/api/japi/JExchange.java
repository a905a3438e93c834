/*
 * Wraps an exchange record received over the STAS connection as an API exchange, working out its
 * trading behaviour from the ticket type, ISO code or name, and refreshing its fields whenever a
 * newer record arrives. Commodities, their tradables and the order types are added by package code
 * first; link() then groups the commodities by commodity code. Connectivity reports from each
 * device are merged into one status, and a change in expiry status is passed down to every
 * commodity. The nested updaters create, update or deactivate exchanges as STAS messages arrive;
 * dispose() clears the collections and detaches the listeners.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.ExtraOrderField;
import com.peltalor.api.OrderType;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.BackgroundTask;
import com.peltalor.api.common.ConnectivityStatusMgr;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.api.common.ExtraOrderFieldManager;
import com.peltalor.api.common.ExtraOrderFieldsDescription;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.api.exchange.translator.IMaturityTranslator;
import com.peltalor.api.exchange.translator.MaturityTranslatorFactory;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasExchange;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * API implementation of Exchange. 
 * @see com.peltalor.api.Exchange
 */
public class JExchange extends PropertyChangeSupportEx implements Exchange,ExpiryStatusOwner, GUIDDelegate, ConnectivityStatusMgr.ConnectivityStatusListener, Disposable
{
    /**
     * Names compared with the record name in update(), but only while the ISO code is empty and no
     * ticket type has set a behaviour.
     */
    private static final String EXCHANGE_TSE = "TSE";
    private static final String EXCHANGE_OSE = "OSE";
    private static final String EXCHANGE_MATBA = "MATBA";
    private static final String EXCHANGE_TDEXPLUS = "TDEXPLUS";
	
	/**
	 * The last status reported by each device, keyed by device name; newConnectivityStatus()
	 * rebuilds connectivityStatus from every entry in it.
	 */
	private final Map<String, Integer> connectivityMap = new HashMap<String, Integer>();

	/**
	 * Used by update() to turn the raw exchange name into the localised display name when the
	 * bundle has that name as a key.
	 */
	private ResourceBundle TRANSLATIONS = TranslationsBundle.getTranslations();
    private String isoCode;
	/**
	 * update() never resets this to NORMAL, so a behaviour set from an earlier record stays unless
	 * a later ticket type replaces it.
	 */
	private Exchange.ExchangeBehaviour exchangeBehaviour = Exchange.ExchangeBehaviour.NORMAL;
    /**
     * A compound of each added commodity's tradables list, built by addCommodity(); dispose()
     * replaces it with an empty model rather than clearing it.
     */
    private CompoundListModel tradables = new CompoundListModel ();
    private int minDec = 0;
    private String localName;
    private final GUID guid;
    /**
     * Package-visible; only setExpiryStatus() changes it, and getExpiryStatus() reads it back as
     * VALID or INACTIVE.
     */
    boolean active = true;
    private OrderTypeExpiryStatueListener  orderTypeExpiryStatueListener;
	private static final Logger LOGGER = Logger.getLogger(JExchange.class);
	private String name;
	/**
	 * Keyed by commodity name; addCommodity() checks it to reject a second commodity with the same
	 * name.
	 */
	private final HashMap<String, JCommodity> commodityMap = new HashMap<String, JCommodity> ();
	/**
	 * Filled by linkCommodityGroup() during link(); maps a commodity code to every commodity
	 * grouped under it.
	 */
	private final Map<String, List<com.peltalor.api.Commodity>> commodityCodeMap = new HashMap<String, List<com.peltalor.api.Commodity>>();
	private final ListModel commodities;
	/**
	 * Static, so one registry is shared by all sessions; createExchange() uses it to return the
	 * first exchange created for a name.
	 */
	private static final HashMap<String, JExchange> EXCHANGE_MAP = new HashMap<String, JExchange>();
	
	/**
	 * Kept sorted by the upper-cased short display name, so ordering is case-insensitive.
	 */
	private final OrderedListModel supportedOrderTypes = new OrderedListModel(new Comparator<OrderType>(){
		@Override
		public int compare(OrderType o1, OrderType o2){
			return o1.getShortDisplayName().toUpperCase().compareTo(o2.getShortDisplayName().toUpperCase());
		}		
	});
	/**
	 * addOrderType() uses this set to skip an order type seen before, including ones it never puts
	 * in the sorted list.
	 */
	private final HashSet<OrderType> orderTypeSet = new HashSet<OrderType>();
	/**
	 * Starting value until the first device report reaches newConnectivityStatus().
	 */
	private int connectivityStatus = 3;
    private final JSession session;
    /**
     * One shared empty array, returned whenever the legs cannot form a strategy.
     */
    private static final int[] NO_POSSIBLE_STRATEGIES = new int[0];

    /**
	 * Indicates if strategy leg ratios are available for the exchange or not
	 */
	private boolean strategyLegRatioFlag;
	
	 /**
		 * Indicates if Query messages are configured to send/receive 
		 */
       private boolean isQueryEnabled;
    	/**
		 * Indicates if RFQA messages are configured to send/receive 
		 */
       private boolean isRFQAccept;
       private boolean isRFQTickDown;
       private String ticketType;
       
       /**
        * Raw status code from the record; getExpiryStatus(char) turns 'C' into INACTIVE.
        */
       private char exchangeStatus;
       
       /**
        * Registered on the session in the constructor and removed in dispose(); it passes newer
        * records for this exchange to update().
        */
       private final StasExchangeUpdater stasExchangeUpdater;
    /**
     *  Create a general exchange.
     * 
     * @param data     Representation of exchange.
     */
    JExchange(StasExchange data, JSession session)
    {
        // The session must be set before update() runs, because update() reads the session's
        // connectivity manager.
        this.session = session;
        isoCode = data.getISOCode();
        stasExchangeUpdater = new StasExchangeUpdater(session, this);
        // Registers the listener before the first update(), so later records for this exchange
        // refresh it.
        this.session.addPropertyChangeListener("stasObjectProperty", stasExchangeUpdater);
        update(data);
        minDec = data.getMiniumNumberOfDecimalsForAveragePrice();
        guid = data.getGuid();
        // Depends on update() having set name; a record with a null name makes toUpperCase() throw
        // here.
        session.getRefDataManager().addExpiryStatusOwner(name.toUpperCase(), this);
        // Created after update(), so update() must not touch the commodity list.
        commodities = new OrderedListModel(new Comparator<Commodity>(){
			@Override
			public int compare(Commodity o1, Commodity o2) {
				return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
			}
        	
        });
    }

    private void update(StasExchange data) {
        isoCode = data.getISOCode();
		// The raw name is the fallback display name whenever no translation is found.
		localName = name = data.getName();
		try {
			// The key check and the catch both leave localName as the raw name when the bundle has
			// no entry for it.
			if(TRANSLATIONS.keySet().contains(name))
				localName = TRANSLATIONS.getString(name);
		} catch (MissingResourceException e) {
			localName = name;
		}

		// The ticket type has first say on the behaviour; for example "E" gives CME and "X" gives
		// TDEXPLUS, and an unknown or null type leaves the current behaviour alone.
		ticketType = data.getTicketType();
		if (ticketType != null)
		{
			if (ticketType.equals("E"))
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.CME;
			}
			else if (ticketType.equals("F")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.FX;
			}
			// never reached: ticket type "F" is matched by the branch above
			else if (ticketType.equals("F") && ! isRFQAccept)
			{ 
				exchangeBehaviour = Exchange.ExchangeBehaviour.IFX;
			}
			else if (ticketType.equals("L")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.LME;
			}
			else if (ticketType.equals("T")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.TGE;
			}
			else if (ticketType.equals("P")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.PRISM;
			}	
			else if (ticketType.equals("B")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.BTEC;
			}
			else if (ticketType.equals("X")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.TDEXPLUS;
			}
			else if (ticketType.equals("Y")) 
			{
				exchangeBehaviour = Exchange.ExchangeBehaviour.CTP;
			}
		}

		// After this step isoCode is never null, so the length test below alone decides whether
		// the ISO code or the name chooses the behaviour.
		if(isoCode == null)
			isoCode = "";

        // Only a still-NORMAL exchange is refined. With ISO code "" and name "TSE" the result is
        // TSE; with a non-empty ISO code that getExchangeBehaviour() does not recognise, it stays
        // NORMAL and the name is not checked.
        if (exchangeBehaviour == Exchange.ExchangeBehaviour.NORMAL) {
            if (isoCode != null && isoCode.length() > 0) {
                Exchange.ExchangeBehaviour ex = Exchange.ExchangeBehaviour.getExchangeBehaviour(isoCode);
                if (ex != null)
                    exchangeBehaviour = ex;
            } else if (name != null && name.equals(EXCHANGE_TSE)) {
                exchangeBehaviour = Exchange.ExchangeBehaviour.TSE;
            } else if (name != null && name.equals(EXCHANGE_MATBA)) {
                exchangeBehaviour = Exchange.ExchangeBehaviour.MATBA;
            } else if (name != null && name.equals(EXCHANGE_TDEXPLUS)) {
                exchangeBehaviour = Exchange.ExchangeBehaviour.TDEXPLUS;
            }
        }

        
        // These capability flags are read again from every record, so a later record overrides
        // them.
        strategyLegRatioFlag = data.isStragegyLegRatioAvailable();
		 isQueryEnabled = data.isQueryEnabled();
		 isRFQAccept = data.isRFQASupported();
		 isRFQTickDown = data.isRFQTsupported();

        // Runs on every update(), so the exchange registers again under its name each time a
        // record arrives.
        ConnectivityStatusMgr mgr = session.getConnectivityStatusMgr();
		if(mgr != null)
			mgr.addConnectivityListener(name,this);
		
		exchangeStatus = data.getExchangeStatus();
    }
    
    public char getExchangeStatus() {
		return exchangeStatus;
	}

    /**
     * Only 'C' maps to INACTIVE; 'O' and every other code, including unknown ones, map to VALID.
     */
    public ExpiryStatus getExpiryStatus(char exchangeStatus) {
    	ExpiryStatus status;
    	switch(exchangeStatus) {
    	case 'C': status=ExpiryStatus.INACTIVE;break;
    	case 'O':
    	default: status = ExpiryStatus.VALID;
    	}
    	return status;
    }
    
    /**
	 * @see com.peltalor.api.Exchange#getName()
	 */
	public String getName() 
	{
		return name;
	}
      
	
	/**
	 * @see com.peltalor.api.Exchange#usesCommodities()
	 */
	public boolean usesCommodities()
	{
		// FX and BTEC exchanges have no commodities; every other behaviour does.
		return exchangeBehaviour != Exchange.ExchangeBehaviour.FX && exchangeBehaviour != Exchange.ExchangeBehaviour.BTEC;
	}
	
    public boolean hasNonAggregatedOrderDepth()
    {
        return exchangeBehaviour == Exchange.ExchangeBehaviour.MATBA;
    }
	/**
	 * @see com.peltalor.api.Exchange#getCommodities()
	 */
	public ListModel getCommodities()
	{	
		return getCommodities(false);
	}

	/**
	 * With filtering on, the result is a new snapshot model that does not follow later changes;
	 * without it, the live sorted model is returned.
	 */
	public ListModel getCommodities(boolean filterEmptyCommodities){
		if(filterEmptyCommodities)
			return getTradableCommodities(commodities);
		return commodities;
	}
	
	/**
	 * Loop through commodities and filter the ones with tradeable ones
	 * @param commodityList the commodities to filter
	 * @return the commodities that have at least one tradable
	 */
	private ListModel getTradableCommodities(ListModel commodityList) {
		// Keeps only the commodities whose tradables list is non-empty at the moment of the call.
		Vector<Commodity> tradbleCommoditiesVector = new Vector<Commodity>();
		for(int i =0 ;i <commodityList.getSize();i++){
			Commodity commodity =(Commodity)  commodityList.getElementAt(i);
			if(commodity.getTradables().getSize()>0)
				tradbleCommoditiesVector.add(commodity);
		}		
		return new OrderedListModel(tradbleCommoditiesVector);
	}
	

	/**
	 * Returns the names of all commodities added to this exchange.
	 */
	public List<String> getCommodityMapValues()
	{	
		// The names come out in hash-map order, not in the sorted order of getCommodities().
		List<String> commodityNames = new ArrayList<String>();
		for (JCommodity jc : commodityMap.values()) {
			commodityNames.add(jc.getName());
		}
		return commodityNames;
	}
	
	/**
	 * @see com.peltalor.api.Exchange#getCommodity(String)
	 */
	public JCommodity getCommodity(String name)
	{
		return commodityMap.get(name);
	}
	
	public int getCommoditiesCount()
	{
		return commodities.getSize();
	}
	
	/**
	 * @see com.peltalor.api.Exchange#getTradables()
     */
    public ListModel getTradables() 
    {
        return tradables;
    }

	/**
	 * @see com.peltalor.api.Exchange#getOrderTypes()
	 */
	public ListModel getOrderTypes() 
	{
		return supportedOrderTypes;
	}

	/**
	 * @see com.peltalor.api.Exchange#getOrderType(int)
	 */
	public OrderType getOrderType(int orderTypeId)
	{
		// Linear scan in sorted order that returns the first type with the id, or null if none
		// matches.
		for (int i = 0; i < supportedOrderTypes.getSize(); i++) {
			OrderType ot = (OrderType)supportedOrderTypes.getElementAt(i);
			if (orderTypeId == ot.getOrderTypeId()) return ot;
		}
		return null;
	}

	/**
	 * @see com.peltalor.api.Exchange#getOrderType(String)
	 */
	public OrderType getOrderType(String orderTypeName)
	{
		// Case-insensitive match on the order type string; a null name returns null without
		// scanning.
		if (orderTypeName != null) {
        	for (int i = 0; i < supportedOrderTypes.getSize(); i++) {
    			OrderType ot = (OrderType)supportedOrderTypes.getElementAt(i);
    			if (orderTypeName.equalsIgnoreCase(ot.getOrderType())) return ot;
    		}
        } 
        return null;
	}

	public int getOrderTypesCount()
	{
		return supportedOrderTypes.getSize();
	}
	
	public int getConnectivityStatus() 
	{
		return connectivityStatus;
	}
	
	/**
	 * Adds straight to the sorted list without updating orderTypeSet or linking the type to the
	 * session.
	 */
	public void addSyntheticOrderType(com.peltalor.api.OrderType syntheticOrderType)
	{
	    supportedOrderTypes.addElement(syntheticOrderType);
	}
    

    /**
     * @see com.peltalor.api.Exchange#getExchangeBehaviour()
     */
	public Exchange.ExchangeBehaviour getExchangeBehaviour()
	{
	    return this.exchangeBehaviour;
	}
	
	/**
	 * Any Throwable from the lookup is logged and ends in an empty array, so callers never get
	 * null here.
	 */
	public int[] getStrategyByCategory(Strategy.StrategyCategory category, boolean forCreation) {
		try {
			return ExternalIDMgr.instance().getStrategiesByCategory(this, category);
		}
		catch(Throwable t) {
			LOGGER.error(t.getLocalizedMessage(), t);
		}
		return new int[0];
	}

	/**
	 * Two futures of one commodity give FUTURES, options alone give OPTIONS, and a mix of futures
	 * and options gives VOLATILITY whatever the commodities. Legs from another exchange or of any
	 * other type give an empty array, while an IOException from the lookup gives null.
	 */
	public int[] getPossibleStrategies(List<Tradable> legs)
	{
		if(legs.size() == 0 || legs.size() > 16) // There must be at least one and no more than 16 legs
			return NO_POSSIBLE_STRATEGIES;
		boolean hasFutures = false;
		boolean hasOptions = false;
		boolean interCommodity = false;
		// The first leg's commodity is the reference; the other legs are compared with it by
		// identity, not by equals().
		Tradable tradable = legs.get(0);
		Commodity c = tradable.getCommodity();
		for(Tradable t: legs)
		{
			if(t.getExchange() != this)
				return NO_POSSIBLE_STRATEGIES;
			else if(t.getType() == Tradable.Type.FUTURE)
				hasFutures = true;
			else if(t.getType() == Tradable.Type.OPTION)
				hasOptions = true;
			else
				return NO_POSSIBLE_STRATEGIES;
			if(t.getCommodity() != c)
				interCommodity = true;
		}
		Strategy.StrategyCategory category;
		if(hasOptions && hasFutures)
			category = Strategy.StrategyCategory.VOLATILITY;
		else if(interCommodity)
			category = Strategy.StrategyCategory.INTER_COMMODITY;
		else if(hasOptions)
			category = Strategy.StrategyCategory.OPTIONS;
		else
			category = Strategy.StrategyCategory.FUTURES;
		try
		{
			return ExternalIDMgr.instance().getStrategyTypes(this, category, legs);
		}
		catch(IOException e)
		{
			LOGGER.error("Exception when retrieving strategy types", e);
		}
		return null;
	}


	/**
	 * Always an empty array for this exchange.
	 */
	public int[] getStrategyVariableLegs() {
		return new int[0];
	}

	/**
	 * @see com.peltalor.api.Exchange#getISOCode()
	 */
    public String getISOCode() 
    {
        return isoCode;
    }

	/**
	 * Looks up the description by exchange name and ISO code; returns null, not an empty list,
	 * when none is registered.
	 */
	public List<ExtraOrderField> getExtraOrderFields() {
		ExtraOrderFieldsDescription extraOrderFieldsDescription = ExtraOrderFieldManager.getInstance().getExtraOrderFieldDescription(this.getName(), this.getISOCode());
		return extraOrderFieldsDescription == null ? null : extraOrderFieldsDescription.getFields();	
	}
	
	public int getMinimumNumberOfDecimalsForAveragePrice()
	{
		return minDec;
	}
	
	/**
	 * Sort exchange objects in name order.
	 * 
	 * @param o The exchange to compare to.
	 * @return the comparison of this exchange's name with the other exchange's name, or -1 if the parameter is
	 *         not an Exchange.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) 
	{
		if (o instanceof Exchange)
			return name.compareTo(((Exchange) o).getName());
		
		return -1;
	}
	
	
	/**
	 * @see com.peltalor.api.Exchange#getShortDisplayName()
	 */
	public String getShortDisplayName() 
	{
        // Both display names return the localised name set by update().
        return getLocalName();
	}
	
	
	/**
	 * @see com.peltalor.api.Exchange#getFullDisplayName()
	 */
	public String getFullDisplayName() 
	{
	    return getLocalName();
	}
	
	String getLocalName() 
	{
	    return localName;
	}

    /**
     * A second commodity with the same name is ignored; otherwise it goes into the sorted list,
     * the name map and the compound tradables model.
     */
    void addCommodity(JCommodity jCommodity) {
        if (!commodityMap.containsKey(jCommodity.getName())) {
        	OrderedListModel oCom = (OrderedListModel) commodities;
        	oCom.addElement(jCommodity);
            commodityMap.put(jCommodity.getName(), jCommodity);
            tradables.addListModel(jCommodity.getTradables());
        }
    }

    /**
     * Every type is recorded in orderTypeSet, but only a JOrderType that is not auto-created is
     * listed and linked to the session. In global trading one shared listener, created on first
     * need, watches each listed type's expiry status.
     */
    void addOrderType(OrderType orderType)
    {
        if(orderTypeSet.contains(orderType))
        {
        	return;
        }
        else
        {
        	orderTypeSet.add(orderType);
        	JOrderType jOrderType = null;
        	if(orderType instanceof JOrderType)
        		jOrderType = (JOrderType) orderType;
        	if((jOrderType != null) && (!jOrderType.isAutoCreated()))
        	{
        		supportedOrderTypes.addElement(orderType);
        		jOrderType.link(session);
        		if((session != null)&&(session.isGlobalTrading()))
        		{
        			if(orderTypeExpiryStatueListener == null)
        				orderTypeExpiryStatueListener = new OrderTypeExpiryStatueListener();
        			jOrderType.addPropertyChangeListener("ExpiryStatus",orderTypeExpiryStatueListener);
        		}
        	}
        }
	}
    
    @Override
    public String getExchangeName() 
    {
        return name;
    }

	@Override
	public void newConnectivityStatus(String deviceName, int status) 
	{
		// For example, devices A=3 and B=5 give 2, and adding C=1 gives 3 whatever the order,
		// because the loop stops at the first 1; a map holding only other values leaves 4.
		int oldConnectivityStatus = connectivityStatus;
		connectivityMap.put(deviceName, status);
		connectivityStatus = 4;
		// a device status of 1 gives 3, a device status of 3 gives 2 unless another device reports 1
		for (final Integer cStatus : connectivityMap.values()) {
			if (cStatus == 1) {
				connectivityStatus = 3;
				break;
			}
			if (cStatus == 3)
				connectivityStatus = 2;
		}
		firePropertyChange("connectivityStatus", oldConnectivityStatus, connectivityStatus);
	}
    
    public JSession getSession() {
		return session;
	}
    public boolean isActive() {
		return active;
	}
    /**
     * Derived only from the active flag, so only VALID and INACTIVE can be returned.
     */
    public ExpiryStatus getExpiryStatus() {
		return active? ExpiryStatus.VALID: ExpiryStatus.INACTIVE;
	}
	/**
	 * "Active" fires only when the flag changes, but the new status is pushed to every commodity
	 * that owns an expiry status on each call.
	 */
	public void setExpiryStatus(ExpiryStatus gtStatus) {
		boolean oldValue = active;
		active = gtStatus==ExpiryStatus.VALID;
		if(oldValue != active)
			firePropertyChange("Active", oldValue, active);
		ListModel commodities = getCommodities();
		for(int i =0;i<commodities.getSize();i++){
			Object o = commodities.getElementAt(i);
			if(o instanceof ExpiryStatusOwner){
				ExpiryStatusOwner commodity = (ExpiryStatusOwner) o; 
				commodity.setExpiryStatus(gtStatus);
			}	
		}
	}
	public GUID getGUID() {
		return guid;
	}

	public boolean isStragegyLegRatioAvailable() {
		return strategyLegRatioFlag;
	}
	
	 /**
	  * Registers one updater for creation and update messages and one for deletion messages with
	  * the session.
	  */
	 static void registerUpdaters(JSession session) {
        session.registerUpdater(new ExchangeUpdater(session));
        session.registerUpdater(new ExchangeDelete(session));
    }

	/**
	 * A commodity with settlement markets but no futures first brings in the commodity of its
	 * first settlement market's future, then joins the group itself. Groups are appended on every
	 * run and are emptied only by dispose().
	 */
	void linkCommodityGroup(JCommodity commodity) {
		String commodityCode = commodity.getCommodityCode();
		List<com.peltalor.api.Commodity> commodityGroup = commodityCodeMap.get(commodityCode);
		if (commodityGroup == null) {
			commodityGroup = new ArrayList<com.peltalor.api.Commodity>();
			commodityCodeMap.put(commodityCode, commodityGroup);
		}
		if(commodity.getSettlementMarkets().getSize()>0 && commodity.getFutures().getSize()==0){
			JSettlementMarket settlementMarket =  (JSettlementMarket)commodity.getSettlementMarkets().getElementAt(0);
			if(settlementMarket.getFuture() != null && settlementMarket.getFuture().getCommodity() != null )
			commodityGroup.add(settlementMarket.getFuture().getCommodity());
		}
		commodityGroup.add(commodity);
	}

	/**
	 * Commodities must already have been added; each one is grouped before its own link() runs.
	 */
	void link() {
		for (int i = 0; i < commodities.getSize(); i++) {
			JCommodity commodity = (JCommodity) commodities.getElementAt(i);
			linkCommodityGroup(commodity);
			commodity.link();
		}
	}

	/**
	 * Returns null for a code that no linked commodity has.
	 */
	public List<com.peltalor.api.Commodity> getCommoditiesForCode(String code) {
		return commodityCodeMap.get(code);
	}

	@Override
	public String toString() {
		return getShortDisplayName();
	}
	
	public void subscribe(boolean subscribe) {
		// The price feed is read when the task is queued; subscribing or unsubscribing happens
		// later on the background task.
		getSession().addBackgroundTask(new ExchangeSubscriptionBackgoundTask(getSession().getPriceFeed(), this, subscribe));
	}
	
	/**
	 * Carries the feed, the exchange and the direction, so the background run needs no other
	 * state.
	 */
	private static class ExchangeSubscriptionBackgoundTask implements BackgroundTask {
		private final PriceFeed feed;
		private final JExchange exchange;
		private final boolean subscribe;
		private ExchangeSubscriptionBackgoundTask(PriceFeed feed, JExchange exchange, boolean subscribe) {
			this.feed = feed;
			this.exchange = exchange;
			this.subscribe = subscribe;
		}
		@Override
		public void runInBackground() {
			if (subscribe)
				feed.subscribeExchange(exchange);
			else
				feed.unsubscribeExchange(exchange);
		}
	}

	@Override
	public IMaturityTranslator getMaturityTranslator() {
		// The translator is chosen by the raw exchange name.
		return MaturityTranslatorFactory.getFactory().getMaturityTranslator(getName());
	}

	
	public boolean isQueryEnabled() {
		return isQueryEnabled;
	}

	
	public boolean isRFQAccept() {
		return isRFQAccept;
	}

	
	public boolean isRFQTickDown() {
		return isRFQTickDown;
	}

	
	public String getTicketType() {
		return ticketType;
	}
	
	/**
	 * The collections are emptied and each commodity disposed before the session listener and this
	 * object's own listeners are removed.
	 */
	@Override
	public void dispose() {
		if (commodities instanceof OrderedListModel)
			((OrderedListModel)commodities).clear();
		commodityCodeMap.clear();
		orderTypeSet.clear();
		supportedOrderTypes.clear();
		// Replaced, not cleared, so a caller still holding the old compound model keeps its
		// contents.
		tradables = new CompoundListModel();
		
		for(JCommodity jc:commodityMap.values()) {
			if (jc != null)
				jc.dispose();
		}
		
		commodityMap.clear();
		session.removePropertyChangeListener("stasObjectProperty", stasExchangeUpdater);
		removeAllPropertyChangeListeners();
	}
	
	/**
	 * Removes an order type from both the sorted list and the set once it becomes PURGED, so the
	 * same object can be added again later.
	 */
	private class OrderTypeExpiryStatueListener implements PropertyChangeListener
	{

		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt) 
		{
			if(evt.getSource() instanceof OrderType)
			{
				final OrderType ot = (OrderType) evt.getSource();
				if(ot.getExpiryStatus() == ExpiryStatus.PURGED)
				{
					// The list model is changed on the Swing event thread, not on the thread that
					// fired the change.
					SwingUtilities.invokeLater(new Runnable()
					{
						
						public void run() 
						{
							supportedOrderTypes.removeElement(ot);
							orderTypeSet.remove(ot);
						}
						
					});
				}
			}	
		}
	}
	
    /**
     * Locked on the static map so that two callers cannot create two exchanges for one name; an
     * existing exchange is returned unchanged, without update() and whatever session is passed.
     */
    public static JExchange createExchange(StasExchange object, JSession session) 
    {
        JExchange exchange;
        synchronized (JExchange.EXCHANGE_MAP) {
            exchange = JExchange.EXCHANGE_MAP.get(object.getName());
            if (exchange == null) {
            	exchange = new JExchange(object, session);
            	session.getRefDataManager().addExchange(exchange);
            	JExchange.EXCHANGE_MAP.put(object.getName(), exchange);
            }
        }
        return exchange;
    }
	
	
	/**
	 * Passes a record to update() only when the property name matches and the record's name equals
	 * this exchange's name.
	 */
	private static class StasExchangeUpdater implements PropertyChangeListener {
		final JSession session;
		final JExchange exchange;
		
		StasExchangeUpdater(JSession session, JExchange exchange) {
			this.session = session;
			this.exchange = exchange;
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
    		if("stasObjectProperty".equals(evt.getPropertyName())) {
    			Object newObject = evt.getNewValue();
    			if(newObject instanceof StasExchange) {
    				StasExchange sta = (StasExchange)newObject;
    				if(exchange.getName().equals(sta.getName())) {
    					exchange.update(sta);
    				}
    			}
    		}
		}
	}
	
	/**
	 * Keeps its own name map, separate from the static registry; records arriving on any
	 * connection other than the session's current one are dropped.
	 */
	private static class ExchangeUpdater implements StasObjectListener<StasExchange>, JAPIUpdater 
	{
        final JSession session;
        private final HashMap<String,JExchange> exchangeMap = new HashMap<String, JExchange>();
        ExchangeUpdater(JSession session) 
        {
            this.session = session;
        }

		public void newObject(StasExchange object, StasConnection connection) {
			if (connection!=getConnection())
				return;
			JExchange exchange;
			exchange = exchangeMap.get(object.getName());
			if(exchange == null){
				exchange = new JExchange(object, session);
				session.getRefDataManager().addExchange(exchange);
				exchangeMap.put(object.getName(), exchange);				
			}
			else
				exchange.update(object);
		}
		 

		/**
		 * Listens to both the create and the update message handlers, so either kind of record
		 * creates or refreshes an exchange.
		 */
		public void start() 
		{
			StasExchange.MESSAGE_HANDLER.addListener(this);
			StasExchange.MESSAGE_HANDLER_UPD.addListener(this);
		}

		/**
		 * Clearing the map means that after a restart each record creates a new JExchange rather
		 * than updating an old one.
		 */
		public void stop() {
			StasExchange.MESSAGE_HANDLER.removeListener(this);
			StasExchange.MESSAGE_HANDLER_UPD.removeListener(this);
			exchangeMap.clear();
		}

		public StasConnection getConnection() 
		{
			return session.getConnection();
		}
	}
	
	/**
	 * A delete message does not remove the exchange; it sets the exchange found by name to
	 * INACTIVE, which also reaches its commodities.
	 */
	private static class ExchangeDelete implements StasObjectListener<StasExchange>, JAPIUpdater {
        final JSession session;

        ExchangeDelete(JSession session) {
            this.session = session;
        }

        public void newObject(StasExchange object, StasConnection connection) {
            if (connection!=getConnection())
                return;
                JExchange exchange = (JExchange) session.getRefDataManager().getExchange(object.getName());
                if(exchange !=null)
                	exchange.setExpiryStatus(ExpiryStatus.INACTIVE);
        }

        public void start() {
            StasExchange.MESSAGE_HANDLER_DEL.addListener(this);
        }

        public void stop() {
            StasExchange.MESSAGE_HANDLER_DEL.removeListener(this);
        }

        public StasConnection getConnection() {
            return session.getConnection();
        }
	}	

}

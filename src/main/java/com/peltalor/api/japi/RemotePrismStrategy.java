/*
 * Turns a Prism template received from the server into a tradable, priceable strategy and keeps
 * its prices, status and expiry state current. The constructor copies the template's settings and
 * builds one leg object per template leg, looking up each leg's tradable and trader account
 * through the session's reference data manager. Incoming prices go through setPrice into a map
 * keyed by price type, and the strategy is queued in a set shared by all instances. The static
 * firePriceEvents later drains that set and notifies price listeners and the owning commodity.
 * Four nested listeners, handed to the session by registerUpdaters, react to template creation
 * success or failure, to new or updated templates (which build strategies), and to deletions
 * (which mark a strategy expired).
 */
package com.peltalor.api.japi;

import com.peltalor.api.AtBest;
import com.peltalor.api.BlockTradeVolume;
import com.peltalor.api.BuySell;
import com.peltalor.api.Commodity;
import com.peltalor.api.CounterpartyOrderListener;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceListener;
import com.peltalor.api.PriceMessageListener;
import com.peltalor.api.Priceable;
import com.peltalor.api.PricingValue;
import com.peltalor.api.PrismManager;
import com.peltalor.api.PrismSpecification;
import com.peltalor.api.PrismStrategy;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.RFQ;
import com.peltalor.api.StatusEvent;
import com.peltalor.api.StatusListener;
import com.peltalor.api.Strategy;
import com.peltalor.api.TotalPositionListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.TraderPositionListener;
import com.peltalor.api.common.CounterpartyOrder;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.api.common.PriceHelper;
import com.peltalor.api.common.PriceSignature;
import com.peltalor.api.common.SubscriptionBackgroundTask;
import com.peltalor.api.common.prices.AbstractPrice;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.api.exchange.SyntheticExchangeManager;
import com.peltalor.core.common.policies.SupportedExchanges;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.PrismLeg;
import com.peltalor.stas.PrismTemplate;
import com.peltalor.stas.PrismTemplateCreationFailure;
import com.peltalor.stas.PrismTemplateCreationSuccess;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.util.Disposable;
import com.peltalor.util.EmptyListModel;
import com.peltalor.util.GUID;
import com.peltalor.util.Message;
import com.peltalor.util.PropertyChangeSupportEx;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * <code>RemotePrismStrategy</code> represents a Prism template received from the server
 */
class RemotePrismStrategy
		extends PropertyChangeSupportEx
		implements PrismStrategy, Priceable, ExpiryStatusOwner, ExpiryDelegate, GUIDDelegate, Disposable {
	
	private static final Logger logger = Logger.getLogger(RemotePrismStrategy.class);
	
	/**
	 * Shared by every instance: the strategies whose prices changed since the last firePriceEvents
	 * drain. All access that changes it synchronizes on the set itself. Because it is a set, a
	 * strategy queued several times between drains is notified only once.
	 */
	private static final HashSet<RemotePrismStrategy> priceUpdates = new HashSet<RemotePrismStrategy>();
	
	/**
	 * The owning commodity, which is also the route to the exchange and session used by register,
	 * deregister, getSession, getCode and setExpiryStatus.
	 */
	private JCommodity group;

    private String name;
	
	private PricingValue pricingValue;

    private int hotZoneSize;

    private Color colour;

    private int depthLevel;

    private boolean settlementUsed;

	private boolean shadowOnFill;

    private boolean illiquidManagement;

    private boolean isPublic = true;

    private Date expiry;

    private Date lastTradeDate;

    /**
     * Built once in the constructor from the group's tick settings for the PRISM_STRATEGY type.
     * getTicksPerPoint and getTickSize allow it to be null, but getPriceFor and setPrice call it
     * directly.
     */
    private AbstractPriceFormat priceFormat;

    /**
     * Price message listeners are accepted but neither stored nor notified; this method and the
     * next two do nothing.
     */
    public void removePriceMessageListener(PriceMessageListener listener) {}

    public void addPriceMessageListener(PriceMessageListener listener) {}

    @Override
    public void firePriceMessageReceivedEvent(int messageType) {}

    /**
     * Principal legs in the order the template listed them. They are filled in populateLegs
     * alongside allLegs.
     */
    private ArrayList<PrismStrategyLeg> principalLegs = new ArrayList<PrismStrategyLeg>();

    /**
     * Non-principal legs, in template order, filled alongside allLegs.
     */
    private ArrayList<PrismStrategyLeg> shadowLegs = new ArrayList<PrismStrategyLeg>();

    /**
     * Indexed by leg number: slot i holds the leg whose getLegNumber() is i. initialiseLegList
     * pre-sizes it with nulls before populateLegs fills it.
     */
    private ArrayList<PrismStrategyLeg> allLegs = new ArrayList<PrismStrategyLeg>();

    /**
     * Parallel to allLegs: slot i holds leg i's tradable. It is exposed directly as this
     * strategy's sub-objects.
     */
    private ArrayList<Tradable> legTradables = new ArrayList<Tradable>();

    /**
     * Created by the first addPriceListener call. While it is null, no price listener has ever
     * been added.
     */
    private EventListenerList priceListeners;

    /**
     * Current price per price type. setPrice (with volume) and clearPrice store types 30 and 50
     * under keys 0 and 1.
     */
    private Map<Integer, AbstractPrice> prices = new HashMap<Integer, AbstractPrice>();

    /**
     * History of type 5 prices, newest at index 0. Only setPrice adds to it.
     */
    private DefaultListModel lastPrices = new DefaultListModel();

    /**
     * Set by setPrice for type 25 when a previous price existed and its volume differs from the
     * new one.
     */
    private boolean totalVolChanged;

	/**
	 * Stays at -1 until setStatus first receives a different code.
	 */
	private int statusCode = -1;

	private String statusString;

	private final List<StatusListener> statusListeners = new ArrayList<StatusListener>();

	/**
	 * Starts VALID; setExpiryStatus alone governs later transitions.
	 */
	private ExpiryStatus expiryStatus = ExpiryStatus.VALID;

	private Zombie zombie;

	private GUID guid;
	
	/**
	 * The group must already have an exchange with a session, because legs are resolved through
	 * it. The constructor does not register the strategy anywhere; PrismTemplateListener adds it
	 * to the group and the reference data afterwards.
	 */
	RemotePrismStrategy(JCommodity group, PrismTemplate data) {
		this.group = group;
		this.name = data.getTemplateName();
        this.pricingValue = PricingValue.parsePricingValue(data.getPricingValue());
        this.hotZoneSize = data.getHotZoneSize();
        this.colour = data.getColor();
        this.depthLevel = data.getDepthLevel();
        this.settlementUsed = data.isSettlementUsed();
        this.shadowOnFill = data.isShadowOnFill();
        // The template's volume-tracker flag backs the illiquid-management setting.
        this.illiquidManagement = data.isVolumeTracker();
        // createPriceFormat passes this object to the format while construction is still in
        // progress.
        this.priceFormat = createPriceFormat(group);
        this.isPublic = data.isPublic();
		guid = data.getGuid();
		
		populateLegs(data.getPrismLegs(), group.getExchange().getSession());
	}

	/**
	 * Builds one PrismStrategyLeg per template leg, stores it and its tradable at the index equal
	 * to its leg number, and also appends it to the principal or shadow list in message order. Leg
	 * numbers must lie in 0..n-1 for n legs, or set throws IndexOutOfBoundsException. For example,
	 * legs arriving as numbers 1 then 0 land at index 1 and then index 0. If a number repeats, the
	 * later leg overwrites that slot and some other slot stays null.
	 */
	private void populateLegs(List<PrismLeg> legs, JSession session) {
		
		// ArrayList.set only replaces existing positions, so both lists are padded with nulls
		// first.
		initialiseLegList(legs);
		
		for (PrismLeg leg : legs) {
			
			PrismStrategyLeg psLeg = new PrismStrategyLeg(leg.getContractDateCode());
			// Sides other than BUY or SELL leave the leg's side null.
			psLeg.setBuySell(getSide(leg.getSide()));
            psLeg.setColdZoneRecalc(leg.getColdZoneRecalc());
			psLeg.setHotZoneRecalc(leg.getHotZoneRecalc());
			psLeg.setIsPrincipal(leg.isPrincipal());
            psLeg.setLegNumber(leg.getLegNumber());
            psLeg.setOffsetTicks(leg.getOffsetTicks());
			psLeg.setOrderType(leg.getLegOrderType());
            psLeg.setPriceRatio(leg.getPriceRatio());
			psLeg.setRoundingPreference(leg.getRounding());
			// The tradable is resolved from the contract code; the raw code is also kept on the
			// leg.
			psLeg.setTradable(session.getRefDataManager().getTradableFromCode(leg.getContractDateCode()));
            psLeg.setTradableCode(leg.getContractDateCode());
            psLeg.setTraderAccount(session.getRefDataManager().getTraderAccount(leg.getTraderAccount()));
            psLeg.setUsesImplied(leg.isUseImplied());
            psLeg.setVolumeProtection(leg.getVolumeProtection());
            psLeg.setVolumeRatio(leg.getVolumeRatio());

            // Placement depends on the leg number, not on arrival order.
            allLegs.set(leg.getLegNumber(), psLeg);
            legTradables.set(leg.getLegNumber(), psLeg.getTradable());
			
			if (leg.isPrincipal())
				principalLegs.add(psLeg);
			else
				shadowLegs.add(psLeg);
		}
	}

    /**
     * Appends one null per template leg to both allLegs and legTradables. Called on fresh lists,
     * so each ends with exactly legs.size() entries.
     */
    private void initialiseLegList(List<PrismLeg> legs) {
        for (PrismLeg leg : legs) {
            allLegs.add(null);
            legTradables.add(null);
        }
    }

    /**
     * Maps the wire side to the API side; any other value yields null.
     */
    private BuySell getSide(OrderSide side) {

        if (side == OrderSide.BUY)
            return BuySell.BUY;
        if (side == OrderSide.SELL)
            return BuySell.SELL;

        return null;
    }

	/**
	 * Gives the session one instance of each of the four template listeners. Each one subscribes
	 * to its message handlers in start and unsubscribes in stop.
	 */
	public static void registerUpdaters(JSession session) {
        session.registerUpdater(new SuccessListener(session));
        session.registerUpdater(new FailureListener(session));
        session.registerUpdater(new PrismTemplateListener(session));
        session.registerUpdater(new PrismTemplateDeletionListener(session));
	}

	public JSession getSession() {
		return group.getExchange().getSession();
	}
	
	/**
	 * Adds the strategy to its group and registers it, keyed by name, as an expiry status owner.
	 * deregister must undo both under the same name.
	 */
	protected void register() {
		group.addPrismStrategy(this);
		group.getExchange().getSession().getRefDataManager().addExpiryStatusOwner(name, this);
	}
	
	/**
	 * Reverses register. removeExpired calls it on the Swing event thread.
	 */
	protected void deregister() {
		group.removePrismStrategy(this);
		group.getExchange().getSession().getRefDataManager().removeExpiryStatusOwner(name);
	}

    @Override
    public String getName() {
        return name;
    }

    public String getGroup() {
        return group.getName();
    }

    /**
     * Counts every slot of allLegs, including any slot left null by a duplicate leg number.
     */
    public int getNumberOfLegs() {
        return allLegs.size();
    }

    public String getAbbreviatedName() {
        return getName();
    }

    public boolean hasCategory(Strategy.StrategyCategory category) {
        return false;
    }

    public PricingValue getPricingValue() {
        return pricingValue;
    }

    public int getHotZoneSize() {
        return hotZoneSize;
    }

    public void setHotZoneSize(int hotZoneSize) {
        this.hotZoneSize = hotZoneSize;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    public int getDepthLevel() {
        return depthLevel;
    }

    public void setDepthLevel(int depthLevel) {
        this.depthLevel = depthLevel;
    }

    public boolean isSettlementUsed() {
        return settlementUsed;
    }

    public ArrayList<PrismStrategyLeg> getPrincipalLegs() {
        return principalLegs;
    }

    public ArrayList<PrismStrategyLeg> getShadowLegs() {
        return shadowLegs;
    }

    public ListModel getFutures() {
        return EmptyListModel.getInstance();
    }

    public int getStrategyType() {
        return 46;
    }

    /**
     * Linear search by leg number; returns null when no leg matches.
     */
    public PrismStrategyLeg getLeg(int legNumber) {
        for (PrismStrategyLeg leg : allLegs) {
            if (leg.getLegNumber() == legNumber) {
                return leg;
            }
        }

        return null;
    }

    /**
     * Matches on the leg's tradable using equals; returns null when nothing matches.
     */
    public PrismStrategyLeg getLeg(Tradable instrument) {

        for (PrismStrategyLeg leg : allLegs) {
            if (leg.getTradable().equals(instrument))
                return leg;
        }

        return null;
    }

    /**
     * Builds an independent specification: the colour is copied into a new Color and every leg is
     * cloned, so edits to the result do not reach this strategy. If any clone fails, the error is
     * logged and null is returned instead of a partial specification.
     */
    public PrismSpecification getCopyOfSpecification() {

        PrismSpecification spec = new PrismSpecification();

        spec.setGroup(group.getName());
        spec.setName(name);
        spec.setPricingValue(pricingValue);
        spec.setHotZoneSize(hotZoneSize);
        spec.setColour(new Color(colour.getRGB()));
        spec.setDepthLevel(depthLevel);
        spec.setIsSettlementUsed(settlementUsed);
        spec.setShadowOnFill(shadowOnFill);
        spec.setIlliquidManagement(illiquidManagement);
        spec.setPublic(isPublic);

        for (PrismStrategyLeg leg : principalLegs) {
            try {
                spec.addPrincipalLeg((PrismStrategyLeg) leg.clone());
            } catch (CloneNotSupportedException e) {
                logger.error(e);
                return null;
            }
        }
        for (PrismStrategyLeg leg : shadowLegs) {
            try {
                spec.addShadowLeg((PrismStrategyLeg) leg.clone());
            } catch (CloneNotSupportedException e) {
                logger.error(e);
                return null;
            }
        }
        return spec;
    }

    public boolean getShadowOnFill() {
        return shadowOnFill;
    }

    public void setShadowOnFill(boolean shadowOnFill) {
        this.shadowOnFill = shadowOnFill;
    }

    public boolean getIlliquidManagement() {
        return illiquidManagement;
    }

    public void setIlliquidManagement(boolean illiquidManagement) {
        this.illiquidManagement = illiquidManagement;
    }

    /**
     * No maturity applies, so the date text is the template name.
     */
    public String getDate() {
        return getName();
    }

    public Tradable.Type getType() {
        return Tradable.Type.PRISM_STRATEGY;
    }

    public int getSubtype() {
        return 0;
    }

    public String getTypeDescription() {
        return "Prism";
    }

    public Date getExpiryDate() {
        return expiry;
    }

    public Date getLastTradeDate() {
        return lastTradeDate;
    }

    /**
     * Returns 0 when no price format exists; getTickSize below does the same.
     */
    public int getTicksPerPoint() {
        AbstractPriceFormat pf = getPriceFormat();
        if (pf == null)
            return 0;

        return pf.getTicksPerPoint();
    }

    public double getTickSize() {
        AbstractPriceFormat pf = getPriceFormat();
        if (pf == null)
            return 0;

        return pf.getTickSize();
    }

    public Exchange getExchange() {
        return group.getExchange();
    }

    public Commodity getCommodity() {
        return group;
    }

    public boolean hasCommodity() {
        return true;
    }

    /**
     * Only PRICE_LISTENER and ANY count, and only registered price listeners make either true.
     */
    public boolean hasPriceSubscribers(Tradable.PriceSubscriberType type) {
        switch (type) {
            case PRICE_LISTENER:
            case ANY:
                return priceListeners != null && priceListeners.getListenerCount() > 0;
            default:
                return false;
        }
    }

    public boolean hasTotalVolumeChanged() {
        return false;
    }

    /**
     * The first listener triggers a price subscription as a background task, but only when the
     * session has a price feed. The new listener then immediately receives, on the caller's
     * thread, an event built from the current type 5 price and the type 25 volume. Removing the
     * listener before adding it stops one listener from being registered twice. The subscription
     * check runs before the add, so a count of 0 means this is the first listener.
     */
    public synchronized void addPriceListener(PriceListener listener) {
        if (priceListeners == null)
            priceListeners = new EventListenerList();
        // Assumes the exchange is a JExchange.
        JSession session = ((JExchange) getExchange()).getSession();
        if (priceListeners.getListenerCount() == 0 && session.getPriceFeed() != null) {
            try {
                session.addBackgroundTask(new SubscriptionBackgroundTask(session.getPriceFeed(), this, true));
            } catch (ClassCastException _cce) {
                logger.error("Could not subscribe to prices", _cce);
            }
        }
        // Send initial update
        AbstractPrice ltp = getPrice(5);
        // A missing type 25 price is reported as zero volume.
        Price total = getPrice(25);
        int totalVol = total == null
                ? 0
                : total.getVolume();
        listener.priceChange(new PriceEvent(this, ltp, totalVol, 65535));
        priceListeners.remove(PriceListener.class, listener);
        priceListeners.add(PriceListener.class, listener);
    }

    /**
     * Removes the listener. When the last one leaves, an unsubscribe task is queued, provided a
     * price feed exists. Nothing happens if no listener was ever added or none remain.
     */
    public synchronized void removePriceListener(PriceListener listener) {
        JSession session = ((JExchange) getExchange()).getSession();
        if (priceListeners == null)
            return; // Nothing to do really
        if (priceListeners.getListenerCount() > 0) {
            if (priceListeners != null) {
                priceListeners.remove(PriceListener.class, listener);
            }
            if (priceListeners.getListenerCount() == 0 && session.getPriceFeed() != null) {
                try {
                    session.addBackgroundTask(new SubscriptionBackgroundTask(session.getPriceFeed(), this, false));
                } catch (ClassCastException _cce) {
                    logger.error("Could not unsubscribe to prices", _cce);
                }
            }
        }
    }

    public void addMarketPriceListener(PriceListener listener) {
    	
    }

    public void removeMarketPriceListener(PriceListener listener) {
    	
    }

    /**
     * DOM listeners share the ordinary price listener list and subscription;
     * removeDOMPriceListener mirrors this.
     */
    public void addDOMPriceListener(PriceListener listener) {
        addPriceListener(listener);
    }

    public void removeDOMPriceListener(PriceListener listener) {
        removePriceListener(listener);
    }

    /**
     * The listener gets an immediate status event on the caller's thread, outside the lock. Later
     * events come from fireStatusEvent.
     */
    public void addStatusListener(final StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.add(listener);
        }
        listener.statusChange(new StatusEvent(this, 1));
    }

    public void removeStatusListener(final StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    public BlockTradeVolume getBlockTrade(BlockTradeVolume.Type type) {
        return null;
    }

    /**
     * Types 30 and 50 are looked up as 0 and 1, matching how setPrice stores them. For the types
     * requireVolume lists, a stored price with zero volume counts as absent. Example: a type 0
     * price stored with volume 0 makes getPrice(30) and getPrice(0) return null.
     */
    public AbstractPrice getPrice(int priceType) {

        if (priceType == 30)
            priceType = 0;
        if (priceType == 50)
            priceType = 1;

        AbstractPrice result = prices.get(priceType);
        if (result != null && requireVolume(priceType) && result.getVolume() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * True for types 0 to 3, and for every type from 30 to 69 inclusive.
     */
    private static boolean requireVolume(int priceType) {
        return priceType == 0
                || priceType == 1
                || priceType == 2
                || priceType == 3
                || (30 <= priceType && priceType < 50)
                || (50 <= priceType && priceType < 70);
    }

    /**
     * A stored type 80 price takes precedence for type 0 and types 30–49; a type 81 price does the
     * same for type 1 and types 50–69. Type 0 or 30 returns the type 80 entry directly, while any
     * other type in 31–49 is lowered by one and carried on. Example: 32 with a type 80 price
     * present becomes 31, misses the 81 block, and when implied is true goes to PriceHelper.
     * Otherwise the stored lookup applies.
     */
    public Price getPrice(int priceType, boolean implied) {
        if ((30 <= priceType && priceType < 50) || priceType == 0) {
            Price marketPrice = getPrice(80);
            if (marketPrice != null) {
                if (priceType == 30 || priceType == 0) {
                    return marketPrice;
                } else {
                    --priceType;
                }
            }
        }

        // Same precedence rule on the offer side, using type 81.
        if ((50 <= priceType && priceType < 70) || priceType == 1) {
            Price marketPrice = getPrice(81);
            if (marketPrice != null) {
                if (priceType == 50 || priceType == 1) {
                    return marketPrice;
                } else {
                    --priceType;
                }
            }
        }

        if (implied && (priceType == 0
                || priceType == 1
                || (30 <= priceType && priceType < 50)
                || (50 <= priceType && priceType < 70))) {
            // Implied prices are computed from the legs by PriceHelper, not read from the map.
            return PriceHelper.calculateImpliedPrice(this, priceType, ((JExchange) getExchange()).getSession().getRefDataManager());
        }

        Price result = getPrice(priceType);
        if (result != null && requireVolume(priceType) && result.getVolume() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * The signature is not used; the result is the plain lookup for the type.
     */
    public Price getPriceSigned(PriceSignature signature, int priceType) {
    	return getPrice(priceType);
    }

    public Price[] getPrices() {
        return new Price[0];
    }

    /**
     * Delegates to the price format; the two overloads below do the same.
     */
    public Price getPriceFor(double value) {
        return getPriceFormat().getPriceFor(value);
    }

    public Price getPriceFor(double value, boolean bid) {
        return getPriceFormat().getPriceFor(value, bid);
    }

    public Price getPriceFor(String price) {
        return getPriceFormat().getPriceFor(price);
    }

    public String getMarketStatus() {
        return statusString;
    }

    public int getMarketStatusCode() {
        return statusCode;
    }

    public Date getMarketStatusTimeStamp() {
        return null;
    }

    public ListModel getPositionAdjustments(TraderAccount traderAccount) {
        TraderPosition pos = getTraderPosition(traderAccount);
        if (pos == null) return null;
        return pos.getPositionAdjustments();
    }

    /**
     * Assumes the account is a JTraderAccount, whose position is looked up for this strategy.
     */
    public TraderPosition getTraderPosition(TraderAccount traderAccount) {
        return ((JTraderAccount) traderAccount).getPosition(this);
    }

    /**
     * A null account is ignored, and so is an account without a position; the other listener
     * methods follow the same pattern.
     */
    public void addTraderPositionListener(TraderAccount traderAccount, TraderPositionListener listener) {
        if (traderAccount == null)
            return;
        TraderPosition pos = getTraderPosition(traderAccount);
        if (pos != null)
            pos.addTraderPositionListener(listener);
    }

    public void addTotalPositionListener(TraderAccount traderAccount, TotalPositionListener listener) {
        if (traderAccount == null)
            return;
        JTraderPosition pos = (JTraderPosition) getTraderPosition(traderAccount);
        if (pos != null)
            pos.addTotalPositionListener(listener);
    }

    public void removeTraderPositionListener(TraderAccount traderAccount, TraderPositionListener listener) {

        if (traderAccount == null)
            return;
        TraderPosition pos = traderAccount.getTraderPosition(this);
        if (pos != null)
            pos.removeTraderPositionListener(listener);
    }

    public void removeTotalPositionListener(TraderAccount traderAccount, TotalPositionListener listener) {

        if (traderAccount == null)
            return;
        JTraderPosition pos = (JTraderPosition) getTraderPosition(traderAccount);
        if (pos != null)
            pos.removeTotalPositionListener(listener);
    }

    public double getMarginForTrade(TraderAccount traderAccount, Price price, int volume) {
        return 0;
    }

    public double getOnePoint() {
        return 0;
    }

    public String getCFICode() {
        return null;
    }

    /**
     * Exchange, commodity and template name joined by slashes. equals, compareTo and
     * getSubscriptionId are all based on this string.
     */
    public String getCode() {
        return getExchange().getName() + "/" + getCommodity().getName() + "/" + getName();
    }

    public ListModel getLastTradedPrices() {
        return null;
    }

    public void addSettlementPriceListener(PriceListener listener) {
    	
    }

    public void removeSettlementPriceListener(PriceListener listener) {
    	
    }

    public AbstractPriceFormat getPriceFormat() {
        return priceFormat;
    }

    public int getLastRFQVolume(RFQ.Type type, RFQ.Side side) {
        return 0;
    }

    /**
     * @return null
     */
    public List<AtBest> getAtBestBids() {
        return null;
    }

    /**
     * @return null
     */
    public List<AtBest> getAtBestOffers() {
        return null;
    }

    public String getAtBestLastBuyer() {
        return null;
    }

    public String getAtBestLastSeller() {
        return null;
    }

    public String getExternalMaturityCode() {
        return null;
    }

    public Date getLastTradedDateTime() {
        return null;
    }

    public DeliveryMonth getDeliveryMonth() {
        return null;
    }

    /**
     * Orders by code, and any strategy sorts after null.
     */
    public int compareTo(Tradable o) {
        if (o != null) {
            return getCode().compareTo(o.getCode());
        } else {
            return 1;
        }
    }

    public boolean isCompound() {
        return true;
    }

    public boolean isDrillable() {
        return true;
    }

    public int getSubObjectCount() {
        return legTradables.size();
    }

    /**
     * Returns the internal list itself, in leg number order, so callers see later changes to it.
     */
    public AbstractList<Tradable> getSubObjects() {
        return legTradables;
    }

    public void setShortDisplayName(String displayName) {
    	
    }

    public void setFullDisplayName(String displayName) {
    	
    }

    public String getShortDisplayName() {
        return getName();
    }

    public String getFullDisplayName() {
        return getName();
    }

    public ExpiryStatus getExpiryStatus() {
        return expiryStatus;
    }

    public boolean shouldShowAveragePrice() {
        return true;
    }

    public void addCounterpartyOrder(BuySell side, String price, int depth, CounterpartyOrder order) {
    	
    }

    public void addCounterpartyOrderListener(CounterpartyOrderListener listener) {
    	
    }

    public void clearCounterpartyOrders(BuySell side) {
    	
    }

    public CounterpartyOrder getCounterpartyOrder(BuySell side, int depth) {
        return null;
    }

    public void incrementCounterpartyOrder(BuySell side, String price, int depth, int quantityChange, String venueID) {
    	
    }

    public void removeCounterpartyOrder(BuySell side, String price, int depth) {
    	
    }

    public void removeCounterpartyOrderListener(CounterpartyOrderListener listener) {
    	
    }

    public void setCounterpartyOrderGroup(BuySell side, String price, List<CounterpartyOrder> orders) {
    	
    }

    public void updateCounterpartyOrder(BuySell side, String price, int depth, int quantityChange, String venueID) {
    	
    }

    protected void link() {
	}
	
    @Override
    public String getNGHandler() {
        return null;
    }

    public void setNGHandler(String ngHandler) {
    }

    /**
     * Asks the group for the tick count and tick size configured for Prism strategies, then builds
     * a format from them.
     */
    private AbstractPriceFormat createPriceFormat(JCommodity group) {
        int tpp = group.getTicksPerPoint(Tradable.Type.PRISM_STRATEGY);
        double tickSize = group.getTickSize(Tradable.Type.PRISM_STRATEGY);
        return AbstractPriceFormat.getInstance(tpp, tickSize, this);
    }

    /**
     * Empties the three leg lists and drops every property change listener.
     */
    public void dispose() {
        principalLegs.clear();
        shadowLegs.clear();
        allLegs.clear();
        removeAllPropertyChangeListeners();
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean areThereWorkingOrders() {
        throw new UnsupportedOperationException();
    }

    public void addRFQ(RFQ.Type type, RFQ.Side side, int quantity, Date time) {
    }

    /**
     * Removing every price still queues an update, so listeners see the prices gone on the next
     * drain.
     */
    public void clearAllPrices() {
        prices.clear();
        queuePriceEvent();
    }

    public void clearBlockTrades() {
    }

    /**
     * Uses the same 30→0 and 50→1 folding as the stored map, then queues an update.
     */
    public void clearPrice(int priceType) {
        if (priceType == 30) priceType = 0;
        if (priceType == 50) priceType = 1;

        prices.remove(priceType);
        queuePriceEvent();
    }

    /**
     * The subscription id is the code for every price type.
     */
    public String getSubscriptionId(int priceType) {
        return getCode();
    }

    public void setAtBest(List<AtBest> bestBids, List<AtBest> bestOffers) {
    }

    public void setAtBestLastBuyer(String trader) {
    }

    public void setAtBestLastSeller(String trader) {
    }

    public void setBlockTrade(BlockTradeVolume blockTradeVolume) {
    }

    public void setLastTradedDateTime(Date time) {
    }

    public void setMarketBidVolume(int volume) {
    }

    public void setMarketOfferVolume(int volume) {
    }
    
    /**
     * Two strategies are equal when their codes match, ignoring case.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof RemotePrismStrategy) {
            final RemotePrismStrategy objPassed = (RemotePrismStrategy) obj;
            if (this.getCode() != null && this.getCode().equalsIgnoreCase(objPassed.getCode()))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }
    
    /**
     * The previous price is read before folding, since getPrice folds on its own. If the price
     * format cannot parse the text, that type is cleared and nothing else happens. Otherwise the
     * new price takes its direction from the previous one. Types 2 and 3 are flagged implied.
     */
    public void setPrice(String price, int volume, int priceType, Date time) {

        AbstractPrice previousPrice = getPrice(priceType);

        // Best bid/offer are stored as bid/offer
        if (priceType == 30) priceType = 0;
        if (priceType == 50) priceType = 1;

        // Save the price
        AbstractPriceFormat priceFormat = getPriceFormat();
        AbstractPrice p = priceFormat.getAPIPrice(price);

        // clearPrice queues its own update, so an early return still notifies listeners.
        if (p == null) {
            clearPrice(priceType);
            return;
        }

        p.setVolume(volume);
        p.setPriceType(priceType);
        p.setDirection(previousPrice);
        p.setVolume(volume);

        if (priceType == 2 || priceType == 3) p.setImpliedFlag(true);

        prices.put(priceType, p);

        // If the LTP has changed, insert it at the head of the last prices model
        if (priceType == 5) {
            AbstractPrice ltp = null;
            if (lastPrices.getSize() > 0) ltp = (AbstractPrice) lastPrices.get(0);
            if (ltp == null || !ltp.equals(p) || ltp.getVolume() != p.getVolume())
                lastPrices.add(0, p);
        } else if (priceType == 25) {
            // No change is reported when there is no previous total, or when it was filtered out
            // as zero volume.
            totalVolChanged = previousPrice != null && previousPrice.getVolume() != p.getVolume();
            if (totalVolChanged)
                p.setChangeTime(System.currentTimeMillis());
        }
        queuePriceEvent();
    }

    /**
     * Same flow as the overload above, except that the volume is whatever the format produced and
     * the history check compares prices only with equals.
     */
    public void setPrice(String priceString, int priceType, Date time) {

        AbstractPrice previousPrice = getPrice(priceType);

        AbstractPriceFormat priceFormat = getPriceFormat();
        AbstractPrice p = priceFormat.getAPIPrice(priceString);

        if (p == null) {
            clearPrice(priceType);
            return;
        }

        // If the LTP has changed, insert it at the head of the last prices model
        if (priceType == 5) {
            AbstractPrice ltp = null;
            if (lastPrices.getSize() > 0) ltp = (AbstractPrice) lastPrices.get(0);
            if (ltp == null || !ltp.equals(p))
                lastPrices.add(0, p);
        } else if (priceType == 25) {
            totalVolChanged = previousPrice != null && previousPrice.getVolume() != p.getVolume();
            if (totalVolChanged)
                p.setChangeTime(System.currentTimeMillis());
        }
        p.setPriceType(priceType);
        p.setDirection(previousPrice);
        prices.put(priceType, p);

        queuePriceEvent();
    }

    /**
     * Tick-based price updates are ignored, as are those of the next overload.
     */
    public void setPrice(long priceTicks, int volume, int priceType, Date time) {
    }

    public void setPrice(long priceTicks, int priceType, Date time) {
    }
    
    /**
     * Only a change of code updates the text and notifies listeners. A new text arriving with the
     * same code is discarded.
     */
    public void setStatus(int status, String statusString) {

        if (this.statusCode != status) {
            this.statusCode = status;
            this.statusString = statusString;
            fireStatusEvent();
        }
    }

    /**
     * Delivers on the Swing event thread and holds the list lock while iterating, so adds and
     * removes from other threads wait until delivery ends.
     */
    private void fireStatusEvent() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (statusListeners) {
                    for (StatusListener listener : statusListeners)
                        listener.statusChange(new StatusEvent(RemotePrismStrategy.this, 1));
                }
            }
        });
    }

    public void setVolume(int volume, int volumeType, Date time) {
    }
    
    /**
     * Nothing is sent here; the strategy waits in the shared set for the next firePriceEvents
     * call.
     */
    public void queuePriceEvent() {
        synchronized (priceUpdates) {
            priceUpdates.add(this);
        }
    }

    /**
     * The size check outside the lock is only a quick exit. Copying and clearing under the lock
     * lets listeners run without holding it; updates queued meanwhile go to the next drain. Each
     * strategy gets one event built from its type 5 price and type 25 volume.
     */
    public static void firePriceEvents() {

        if (priceUpdates.size() == 0) return;

        HashSet<RemotePrismStrategy> copy;
        synchronized (priceUpdates) {
            copy = new HashSet<RemotePrismStrategy>(priceUpdates);
            priceUpdates.clear();
        }

        for (RemotePrismStrategy tradable : copy) {
            Price totPrc = tradable.getPrice(25);
            int totVol = totPrc == null ? 0 : totPrc.getVolume();
            PriceEvent event = new PriceEvent(tradable, tradable.getPrice(5), totVol, 65535, 0);
            if (tradable.priceListeners != null) {
                EventListener[] list = tradable.priceListeners.getListeners(PriceListener.class);
                for (EventListener listener : list) {
                    // Each listener's exception is logged, so one failing listener does not stop
                    // the rest.
                    try {
                        ((PriceListener) listener).priceChange(event);
                    } catch (Exception _e) {
                        logger.error("Exception in pricelistener for " + tradable.getFullDisplayName(), _e);
                    }
                }
            }
            // The commodity hears about the event only when the event's change bits overlap the
            // mask 0x30.
            if ((0x30L & event.getChanges()) != 0L) {
                JCommodity cm = (JCommodity) tradable.getCommodity();
                if (cm != null)
                    cm.firePriceEvent(event);
            }
            // A type 4 price is handed to addRFQ with its volume and change time.
            Price rfqPriceDetail = tradable.getPrice(4);
            if (rfqPriceDetail != null) {
                // Calendar turns the change time in milliseconds into a Date.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(rfqPriceDetail.getChangeTime());
                tradable.addRFQ(RFQ.Type.NORMAL, RFQ.Side.NONE, rfqPriceDetail.getVolume(), c.getTime());
            }
        }
    }

	public GUID getGUID() {
		return guid;
	}
	
	/**
	 * Property listeners are dropped at once, but removal from the group and the expiry registry
	 * is deferred to the Swing event thread.
	 */
	public void removeExpired() {
		removeAllPropertyChangeListeners();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				deregister();
			}
		});
	}
	
	public void setZombie(Zombie zombie) {
		this.zombie = zombie;
	}

	/**
	 * Null or unchanged values are ignored, PURGED is final, and from EXPIRED only PURGED is
	 * accepted. Examples: VALID→EXPIRED is applied and registers the strategy with the session as
	 * expired. EXPIRED→VALID is ignored. EXPIRED→PURGED is applied without registering again. Each
	 * accepted change fires an "ExpiryStatus" property change from the old value to the new.
	 */
	public void setExpiryStatus(ExpiryStatus status) {
		if (status == null || status == expiryStatus )
			return;
		
		if (expiryStatus == ExpiryStatus.PURGED)
			return;
		
		if (expiryStatus == ExpiryStatus.EXPIRED && status != ExpiryStatus.PURGED)
			return;
		
		ExpiryStatus oldStatus = expiryStatus;
		expiryStatus = status;
		if(expiryStatus == ExpiryStatus.EXPIRED)
			group.getExchange().getSession().registerExpired(this);
		firePropertyChange("ExpiryStatus", oldStatus, expiryStatus);
	}
	
	/**
	 * Reports successful template creation as a message without a popup.
	 */
	private static class SuccessListener implements StasObjectListener<PrismTemplateCreationSuccess>, JAPIUpdater {
		
		private JSession session;
		
		public SuccessListener(JSession session) {
			this.session = session;
		}

		public void newObject(final PrismTemplateCreationSuccess object, final StasConnection connection) {
			// Messages from any connection other than the session's current one, compared by
			// identity, are ignored. The other three listeners do the same.
			if (connection != getConnection())
				return;
			
            session.notifyMessageMonitors(JMessage.createMessageNoPopup(Message.MessageSeverity.SUCCESS, 
					object.getExchange()+"/"+object.getGroup()+"/"+object.getTemplateName()+" created"));			
		}
		
		public void start() {
        	PrismTemplateCreationSuccess.MESSAGE_HANDLER.addListener(this);
		}

		public void stop() {
        	PrismTemplateCreationSuccess.MESSAGE_HANDLER.removeListener(this);
        }
		
		public StasConnection getConnection() {
			return session.getConnection();
		}
	}
	
	/**
	 * Reports template creation failures with the server's reason text, then passes status 1 for
	 * the template to the Prism manager.
	 */
	private static class FailureListener implements StasObjectListener<PrismTemplateCreationFailure>, JAPIUpdater {
		
		private JSession session;
		
		public FailureListener(JSession session) {
			this.session = session;
		}

		public void newObject(final PrismTemplateCreationFailure object, final StasConnection connection) {
			
			if (connection != getConnection())
				return;

            session.notifyMessageMonitors(JMessage.createMessageNoPopup(Message.MessageSeverity.FAILURE, object.getReason()));
			
			// Also update the managers
            SyntheticExchangeManager syntheticManager = session.getRefDataManager().getSyntheticExchangeManager(SupportedExchanges.PRISM);
            // The instanceof test also rules out null.
            if (syntheticManager != null && syntheticManager instanceof PrismManager) {
                ((PrismManager) syntheticManager).notifyPrismTemplateStatus(object.getExchange(),
                        object.getGroup(),
                        object.getTemplateName(),
                        1);
            }
		}

		public void start() {
        	PrismTemplateCreationFailure.MESSAGE_HANDLER.addListener(this);
		}

		public void stop() {
        	PrismTemplateCreationFailure.MESSAGE_HANDLER.removeListener(this);
        }
		
		public StasConnection getConnection() {
			return session.getConnection();
		}
	}
	
	/**
	 * Listens on both the creation and update handlers and builds a fresh strategy for each
	 * template message. It drops, and logs, any message whose exchange, group name or group cannot
	 * be found.
	 */
	private static class PrismTemplateListener implements StasObjectListener<PrismTemplate>, JAPIUpdater {
		
		private JSession session;
		
		public PrismTemplateListener(JSession session) {
			this.session = session;
		}

		public void newObject(PrismTemplate template, final StasConnection connection) {
			
			if (connection != getConnection())
				return;
			
			JExchange pe = (JExchange) session.getRefDataManager().getExchange(template.getExchange());
			if (pe == null) {
				logger.error("Discarding prism template - Prism Exchange is not received");
				return;
			}
			
			String groupName = template.getGroup();
			if (groupName == null) {
				logger.error("Discarding prism template - No group in template message");
				return;
			}
			
			JCommodity group = pe.getCommodity(groupName);
			if (group == null) {
				logger.error("Discarding prism template - Prism Group "+groupName+" is not found");
				return;
			}
			
			RemotePrismStrategy strategy = new RemotePrismStrategy(group, template);
			// The strategy is added to the group and to the reference data, making it visible to
			// lookups by code.
			group.addPrismStrategy(strategy);
			session.getRefDataManager().addTradable(strategy);
		}
		
		public void start() {
        	PrismTemplate.MESSAGE_HANDLER.addListener(this);
        	PrismTemplate.MESSAGE_HANDLER_UPD.addListener(this);
		}

		public void stop() {
        	PrismTemplate.MESSAGE_HANDLER.removeListener(this);
        	PrismTemplate.MESSAGE_HANDLER_UPD.removeListener(this);
        }
		
		public StasConnection getConnection() {
			return session.getConnection();
		}
	}
	
	/**
	 * Handles template deletion by marking the matching strategy EXPIRED, which in turn registers
	 * it with the session as expired.
	 */
	private static class PrismTemplateDeletionListener implements StasObjectListener<PrismTemplate>, JAPIUpdater {
		
		private JSession session;
		
		public PrismTemplateDeletionListener(JSession session) {
			this.session = session;
		}
		
		public void newObject(PrismTemplate object, final StasConnection connection) {
			
			if (connection != getConnection())
				return;
			
			JExchange pe = (JExchange) session.getRefDataManager().getExchange(object.getExchange());
			// Only a missing exchange stops processing; the group and name checks that follow just
			// log.
			if (pe == null) {
				logger.error("Discarding prism template delete request - Exchange "+object.getExchange()+" is not found");
				return;
			}
			
			String  groupName = object.getGroup();
			if (groupName == null)
				logger.error("Discarding prism template delete request - No group name is received in template delete message");
			
			JCommodity group = pe.getCommodity(groupName);
			if (group == null)
				logger.error("Discarding prism template delete request - Prism group is not found");
				
			String strategyName = object.getTemplateName();
			if (strategyName == null)
				logger.error("Discarding prism template delete request - No prism template name is received");

			// The strategy is found through the message's destination code, and the result is cast
			// to this class.
			RemotePrismStrategy  pt = (RemotePrismStrategy) session.getRefDataManager().getTradableFromCode(object.getDestination());
			if (pt != null)
				pt.setExpiryStatus(ExpiryStatus.EXPIRED);
		}
		
		public void start() {
        	PrismTemplate.MESSAGE_HANDLER_DEL.addListener(this);
		}

		public void stop() {
        	PrismTemplate.MESSAGE_HANDLER_DEL.removeListener(this);
        }
		
		public StasConnection getConnection() {
			return session.getConnection();
		}
	}
}

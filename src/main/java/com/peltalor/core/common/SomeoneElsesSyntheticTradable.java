/*
 * Wraps a tradable so that another user's synthetic can be shown by name while acting like the
 * tradable its orders are on. The static get keeps one instance per session and per feature, name
 * and tradable code, under the class lock. The name getters read one field that setFullDisplayName
 * can replace. getExchange asks the session's reference data manager for the feature's synthetic
 * exchange on every call, and every other Tradable method passes straight through to the wrapped
 * tradable, including listener registration.
 */
package com.peltalor.core.common;

import com.peltalor.api.AtBest;
import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.OrderException;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.PriceListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.common.PriceSignature;
import com.peltalor.api.exchange.SyntheticExchangeManager;
import com.peltalor.api.japi.JSession;

import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ListModel;

/**
 * Stands for a synthetic (a Prism or BestX strategy) that another user trades, of which this
 * session sees only the orders. It carries the name it is given and the synthetic exchange of its
 * feature; everything else comes from the tradable the orders are on.
 */
public class SomeoneElsesSyntheticTradable implements Tradable {

    /** Instances per session, keyed by feature, name and tradable code. */
    private static final Map<JSession, Map<String, SomeoneElsesSyntheticTradable>> INSTANCES =
            new WeakHashMap<JSession, Map<String, SomeoneElsesSyntheticTradable>>();

    /**
     * Holds the market data, code, dates, positions and listeners for this instance; it must be
     * non-null, because get reads its code to build the cache key.
     */
    private final Tradable tradable;
    private final int feature;
    private final JSession session;
    /**
     * Not final because setFullDisplayName replaces it. The cache key keeps the name given to get,
     * so after a rename a get with the old name still returns this instance, and a get with the
     * new name makes a separate one.
     */
    private String name;

    /**
     * Private so that instances come only from get, which keeps one per key and session.
     */
    private SomeoneElsesSyntheticTradable(String name, Tradable tradable, int feature,
            JSession session) {
        this.name = name;
        this.tradable = tradable;
        this.feature = feature;
        this.session = session;
    }

    /**
     * Returns the one instance of the session for this name, tradable and feature, making it on
     * first use.
     *
     * @param name the name shown for the synthetic, e.g. "bob's Prism"
     * @param tradable the tradable the orders are on
     * @param feature the feature id of the synthetic exchange (4 Prism, 22 BestX)
     * @param session the session that sees the orders
     */
    public static synchronized SomeoneElsesSyntheticTradable get(String name, Tradable tradable,
            int feature, JSession session) {
        // The first call for a session creates that session's inner map; later calls reuse it, and
        // the synchronized method guards both maps.
        Map<String, SomeoneElsesSyntheticTradable> map = INSTANCES.get(session);
        if (map == null) {
            map = new HashMap<String, SomeoneElsesSyntheticTradable>();
            INSTANCES.put(session, map);
        }
        // For example, feature 4 with the name "bob's Prism" on a tradable whose code is
        // "EX/CM/MAT/FUT" gives the key "4/bob's Prism/EX/CM/MAT/FUT". The same name under feature
        // 22 therefore gets a different instance.
        String key = feature + "/" + name + "/" + tradable.getCode();
        SomeoneElsesSyntheticTradable result = map.get(key);
        // Only a missing key creates an instance, so repeated calls with the same triple return
        // the identical object.
        if (result == null) {
            result = new SomeoneElsesSyntheticTradable(name, tradable, feature, session);
            map.put(key, result);
        }
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortDisplayName() {
        return name;
    }

    @Override
    public String getFullDisplayName() {
        return name;
    }

    @Override
    public void setFullDisplayName(String name) {
        // This also changes what getName and getShortDisplayName return, since all three read the
        // same field.
        this.name = name;
    }

    /**
     * @return the synthetic exchange of the feature when the session has it, else the exchange of
     *         the tradable
     */
    @Override
    public Exchange getExchange() {
        // The manager is looked up on each call rather than kept, so the answer follows whatever
        // manager the session holds at the time.
        SyntheticExchangeManager manager =
                session.getRefDataManager().getSyntheticExchangeManager(feature);
        // Falls back to the underlying exchange both when the feature has no manager and when its
        // manager has no exchange.
        if (manager != null && manager.getExchange() != null) {
            return manager.getExchange();
        }
        return tradable.getExchange();
    }

    @Override
    public String getCode() {
        // The code is the wrapped tradable's own, so every instance over the same tradable shares
        // it, whatever its name or feature.
        return tradable.getCode();
    }

    @Override
    public String getDate() {
        return tradable.getDate();
    }

    @Override
    public Date getExpiryDate() {
        return tradable.getExpiryDate();
    }

    @Override
    public Date getLastTradeDate() {
        return tradable.getLastTradeDate();
    }

    @Override
    public Commodity getCommodity() {
        return tradable.getCommodity();
    }

    @Override
    public Type getType() {
        return tradable.getType();
    }

    @Override
    public int getSubtype() {
        return tradable.getSubtype();
    }

    @Override
    public AbstractList<Tradable> getSubObjects() {
        return tradable.getSubObjects();
    }

    @Override
    public String getExternalMaturityCode() {
        return tradable.getExternalMaturityCode();
    }

    @Override
    public String getNGHandler() {
        return tradable.getNGHandler();
    }

    @Override
    public int getTicksPerPoint() {
        return tradable.getTicksPerPoint();
    }

    @Override
    public double getTickSize() {
        return tradable.getTickSize();
    }

    @Override
    public double getOnePoint() {
        return tradable.getOnePoint();
    }

    @Override
    public PriceFormat getPriceFormat() {
        return tradable.getPriceFormat();
    }

    @Override
    public Price getPrice(int index) {
        // Prices, formats and tick data are read live from the wrapped tradable, so they match the
        // leg market rather than the synthetic.
        return tradable.getPrice(index);
    }

    @Override
    public Price getPrice(int index, boolean implied) {
        return tradable.getPrice(index, implied);
    }

    @Override
    public Price getPriceSigned(PriceSignature signature, int index) {
        return tradable.getPriceSigned(signature, index);
    }

    @Override
    @Deprecated
    public Price getPriceFor(double price) {
        return tradable.getPriceFor(price);
    }

    @Override
    public ListModel getLastTradedPrices() {
        return tradable.getLastTradedPrices();
    }

    @Override
    public int getMarketStatusCode() {
        return tradable.getMarketStatusCode();
    }

    @Override
    public List<AtBest> getAtBestBids() {
        return tradable.getAtBestBids();
    }

    @Override
    public List<AtBest> getAtBestOffers() {
        return tradable.getAtBestOffers();
    }

    @Override
    public String getAtBestLastBuyer() {
        return tradable.getAtBestLastBuyer();
    }

    @Override
    public String getAtBestLastSeller() {
        return tradable.getAtBestLastSeller();
    }

    @Override
    public ExpiryStatus getExpiryStatus() {
        return tradable.getExpiryStatus();
    }

    @Override
    public TraderPosition getTraderPosition(TraderAccount traderAccount) {
        // Positions and margins are those of the underlying tradable for the account, not of the
        // synthetic.
        return tradable.getTraderPosition(traderAccount);
    }

    @Override
    public double getMarginForTrade(TraderAccount traderAccount, Price price, int lots)
            throws OrderException {
        return tradable.getMarginForTrade(traderAccount, price, lots);
    }

    @Override
    public void addPriceListener(PriceListener l) {
        // The listener is registered on the wrapped tradable, so it gets that tradable's updates,
        // and removing it through this instance or the tradable reaches the same registration.
        tradable.addPriceListener(l);
    }

    @Override
    public void removePriceListener(PriceListener l) {
        tradable.removePriceListener(l);
    }

    @Override
    public void addDOMPriceListener(PriceListener l) {
        tradable.addDOMPriceListener(l);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        tradable.addPropertyChangeListener(l);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        tradable.addPropertyChangeListener(propertyName, l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        tradable.removePropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        tradable.removePropertyChangeListener(propertyName, l);
    }

    @Override
    public int compareTo(Tradable t) {
        // Ordering is the wrapped tradable's comparison against t, so an instance sorts where its
        // underlying tradable would.
        return tradable.compareTo(t);
    }
}

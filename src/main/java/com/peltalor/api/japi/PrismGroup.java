/*
 * Commodity implementation for one group of a prism exchange, whose only tradables are remote
 * prism strategies held in a list sorted by name. Every other tradable kind reports an empty list,
 * zero counts, zero tick sizes and load state 2, and the load methods do nothing. Strategy
 * additions and removals are posted to the Swing event thread, so the list model changes only
 * there. The first market-price listener starts a market subscription through the exchange's
 * session.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.MarketPriceListener;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.stas.StasContract;
import com.peltalor.util.EmptyListModel;
import com.peltalor.util.OrderedListModel;
import com.peltalor.util.PropertyChangeSupportEx;

import java.io.IOException;
import java.util.Comparator;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataListener;

class PrismGroup extends PropertyChangeSupportEx implements Commodity {

	/**
	 * Case-insensitive name order for the strategies returned by getTradables().
	 */
	private final OrderedListModel templates = new OrderedListModel(new Comparator<RemotePrismStrategy>() {
		public int compare(RemotePrismStrategy o1, RemotePrismStrategy o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	});
	/**
	 * Listeners are stored under MarketPriceListener.class; a count of zero decides whether a
	 * subscription is started.
	 */
	private final EventListenerList marketPriceListeners = new EventListenerList();

	private final PrismExchange exchange;
	private final String name;
	private final String code;

	PrismGroup(PrismExchange exchange, StasContract group) {
		this.exchange = exchange;
		name = group.getCommodityName();
		// Joins exchange name and commodity name with a slash, so exchange "EX" and commodity
		// "Gold" give "EX/Gold"; getCommodityCode returns just the name.
		code = exchange.getName() + '/' + name;
	}

	public String getName() {
		return name;
	}

	public String getExternalName() {
		return getName();
	}

	public PrismExchange getExchange() {
		return exchange;
	}

	public String getSubexchange() {
		return null;
	}

	public String getCurrency() {
		return null;
	}

	public double getExchangeRate() {
		return 0;
	}

	public ListModel getFutures() {
		return EmptyListModel.getInstance();
	}

	public ListModel getDeliveryMonths() {
		return EmptyListModel.getInstance();
	}

	public int getFutureCount() {
		return 0;
	}

	public ListModel getOptions() {
		return EmptyListModel.getInstance();
	}

	public int getOptionCount() {
		return 0;
	}

	public ListModel getStocks() {
		return EmptyListModel.getInstance();
	}

	public int getStockCount() {
		return 0;
	}

	public ListModel getStrategies() {
		return EmptyListModel.getInstance();
	}

	public ListModel getRelatedStrategies() {
		return EmptyListModel.getInstance();
	}

	public void addRelatedStrategyListener(ListDataListener l) {
	}

	public void removeRelatedStrategyListener(ListDataListener l) {
	}

	public ListModel getCashTradables() {
		return EmptyListModel.getInstance();
	}

	public ListModel getSettlementMarkets() {
		return EmptyListModel.getInstance();
	}

	public int getStrategyCount() {
		return 0;
	}

	public ListModel getTradables() {
		// Only the strategy templates are exposed here; getTradables(Type) returns an empty model
		// whatever the type.
		return templates;
	}

	void addPrismStrategy(final RemotePrismStrategy strategy) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Removing and then re-adding places the strategy at its sorted position.
				templates.remove(strategy); // remove to keep sorted
				templates.add(strategy);
			}
		});
	}

	void removePrismStrategy(final String strategyName) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Stops at the first strategy whose name matches exactly (case-sensitive); if none
				// matches, nothing changes. The search runs only when the event thread reaches it,
				// so a removal posted before the matching add finds nothing.
				for (int i = 0; i < templates.getSize(); i++) {
					RemotePrismStrategy strategy = (RemotePrismStrategy) templates.get(i);
					if (strategy.getName().equals(strategyName)) {
						templates.remove(strategy);
						break;
					}
				}
			}
		});
	}

	public ListModel getTradables(Tradable.Type type) {
		return EmptyListModel.getInstance();
	}

	public int getTicksPerPointFutures() {
		return 0;
	}

	public double getTickSizeFutures() {
		return 0.0;
	}

	public int getTicksPerPointOptions() {
		return 0;
	}

	public double getTickSizeOptions() {
		return 0.0;
	}

	public int getTicksPerPointStrategies() {
		return 0;
	}

	public int getTicksPerPointCashTradables() {
		return 0;
	}

	public double getTickSizeStrategies() {
		return 0.0;
	}

	public double getTickSizeCashTradables() {
		return 0.0;
	}

	public int getTicksPerPoint(Tradable.Type type) {
		return 0;
	}

	public double getTickSize(Tradable.Type type) {
		return 0.0;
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
		return 0;
	}

	public void loadFutures() {
	}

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

	public int getLoadStateCashTradables() {
		return 2;
	}

	public void loadSettlementMarkets() {
	}

	public int getLoadStateSettlementMarkets() {
		return 2;
	}

	public void loadTradables(Tradable.Type type) {
	}

	public int getLoadState(Tradable.Type type) {
		return 2;
	}

	public void addMarketPriceListener(MarketPriceListener l) {
		// A null listener is ignored and starts no subscription.
		if (l == null)
			return;
		// The count is checked before the add, so the subscription task is queued only when going
		// from zero listeners to one.
		if (marketPriceListeners.getListenerCount() == 0) {
			exchange.getSession().addBackgroundTask(
					new MarketSubscriptionBackgroundTask(exchange.getSession().getPriceFeed(), this, true));
		}
		// Removing first keeps a listener that is added twice registered only once.
		marketPriceListeners.remove(MarketPriceListener.class, l);
		marketPriceListeners.add(MarketPriceListener.class, l);

	}

	public void removeMarketPriceListener(MarketPriceListener l) {
	}

	public boolean isActiveMarketPriceListenerExist(Tradable tradable) {
		return false;
	}

	public String getCode() {
		return code;
	}

	public String getCommodityCode() {
		return name;
	}

	public DeliveryMonth getDeliveryMonth(int year, int month, int week) {
		return null;
	}

	public boolean isActive() {
		return true;
	}

	public int compareTo(Object o) {
		// Names are compared ignoring case; a non-Commodity argument gives -1.
		if (o instanceof Commodity) {
			Commodity other = (Commodity) o;
			return name.compareToIgnoreCase(other.getName());
		} else {
			return -1;
		}
	}

	/**
	 * Both display-name setters do nothing, and both getters return the commodity name.
	 */
	public void setShortDisplayName(String name) {
	}

	public void setFullDisplayName(String name) {
	}

	public String getShortDisplayName() {
		return getName();
	}

	public String getFullDisplayName() {
		return getName();
	}
}

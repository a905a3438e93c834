/*
 * Represents a multi-leg strategy tradable built from a STAS contract date record. The constructor
 * gets the strategy subtype and categories from ExternalIDMgr. It then builds one leg per leg
 * record, using ratios from the session's StrategyCreator and special price ratios for a few
 * exchange and subtype combinations. It links the legs at once if the reference download is
 * complete, and registers with both its commodity and its delivery month. link() resolves each leg
 * against the shared external contract map and moves the strategy to the first leg's delivery
 * month. Deregistration on expiry is deferred to the Swing event thread.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyCreator;
import com.peltalor.api.StrategyException;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.NameGenerator;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.util.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class JStrategy extends JTradable implements Strategy, Disposable {

	private static final Logger logger = Logger.getLogger(JStrategy.class);
	private int subType;
	private List<JStrategyLeg> legs = new ArrayList<JStrategyLeg>();
	private DefaultListModel futures;
	/**
	 * Kept so that link() can resolve the legs later when they were not linked during
	 * construction.
	 */
	private Map<String, JTradable> extContractMap;
	/**
	 * createLegs sets this to false when the record matches isTreasurySpreadOnCME_CBT.
	 */
	private boolean shouldShowAveragePrice = true;

	private JStrategy(JExchange exch, JCommodity commodity,
			STASContractDate object, Map<String, JTradable> extContractMap,
			boolean link) {
		super(exch, commodity, object);
		this.extContractMap = extContractMap;

		try {
			// The subtype comes from the exchange together with the leg externals, and the
			// category list is then looked up for that subtype.
			subType = ExternalIDMgr.instance().getStrategyType(exch,
					object.getLegs());
			categoryList = Arrays.asList(ExternalIDMgr.instance()
					.getStrategyCategories(exch, subType));
		} catch (IOException e) {
			logger.error("Could not get external id mgr", e);
			// Falls back to type 8 when the strategy type cannot be looked up; categoryList then
			// is empty and hasCategory returns false.
			subType = 8;
			categoryList = new ArrayList<StrategyCategory>();
		}

		if (saraCommodity != null) { // be careful here, supers init method
										// could be called and it uses this
										// class' fields!
			createLegs(object);
			// create() passes session.isDownloadComplete() here, so legs are linked during
			// construction only after the download has finished.
			if (link) {
				link();
			}
			// rebuild the delivery month if it belongs to another commodity,
			// except for strategy type 107
			if (saraCommodity != month.getCommodity()
					&& getStrategyType() != 107) {
				// link() may have replaced month with the first leg's month. When that month
				// belongs to another commodity, the month is rebuilt on this strategy's commodity
				// from the record's externals and expiry date.
				month = JDeliveryMonth.create(saraCommodity,
						object.getExternals(), expiryDate);
			}

			updatePriceFormat();
		}
		// Runs after any month change above, so the strategy is added to its final month.
		register();
	}

	private void createLegs(STASContractDate object) {
		JSession session = exchange.getSession();
		StrategyCreator sc = session.getStrategyCreator();
		// Indexes ratios, and advances only while ratios still covers the current leg.
		int i = 0;
		int[] ratios = null;
		try {
			ratios = sc.getRatios(subType);
		} catch (StrategyException e) {
			logger.error("Unknown strategy type", e);
		}
		boolean legRatioAvailable = exchange.isStragegyLegRatioAvailable();

		for (Externals e : object.getLegs()) {
			int defaultRatio = 1;
			// Example: ratios {1, 2} with three legs gives default ratios 1, 2, 1. A failed ratio
			// lookup leaves every leg at 1.
			if (ratios != null && ratios.length > i) {
				defaultRatio = ratios[i++];
			}
			Double priceRatio = null;
			// legs.isEmpty() marks the first leg, because legs are appended in record order. Legs
			// that match none of the cases below keep a null price ratio.
			if (isCrackSpreadOnICE(object, subType)) {
				if (legs.isEmpty()) {
					priceRatio = 0.1342281879194631;
				} else {
					priceRatio = 1D;
				}
			}
			if (isCrackSpreadOnCME(object, subType)) {
				if (legs.isEmpty()) {
					priceRatio = 42D;
				} else {
					priceRatio = 1D;
				}
			}
			// Both spread checks require subtype 47, so this case never overlaps them. Example:
			// three legs get 22, 11 and 1.
			if (subType == 112) {
				if (legs.isEmpty()) {
					priceRatio = 22D;
				} else if (legs.size() == 1) {
					priceRatio = 11D;
				} else {
					priceRatio = 1D;
				}
			}
			// Depends only on the record and the subtype, so every pass sets the same value.
			shouldShowAveragePrice = !isTreasurySpreadOnCME_CBT(object,
					subType);

			JStrategyLeg leg = JStrategyLeg.create(e, priceRatio, defaultRatio,
					legRatioAvailable);
			legs.add(leg);
		}
	}

	@Override
	protected void register() {
		super.register();
		saraCommodity.addStrategy(this);
		month.addStrategy(this);
	}

	@Override
	protected void deregister() {
		super.deregister();
		saraCommodity.removeStrategy(this);
		month.removeStrategy(this);
	}

	private static boolean isCrackSpreadOnCME(STASContractDate object,
			int subType) {
		// Exchange prefix match is case-insensitive. The record also needs exactly two legs,
		// subtype 47, and a second leg with commodity code "CL".
		return ((object.getExchange().toUpperCase().startsWith("CME") || object
				.getExchange().toUpperCase().startsWith("NYMEX"))
				&& object.getLegs().length == 2
				&& subType == 47
				&& object.getLegs()[1] != null && object.getLegs()[1]
				.getCommodityCode().equals("CL"));
	}

	private static boolean isCrackSpreadOnICE(STASContractDate object,
			int subType) {
		// Needs exactly two legs, subtype 47, a first leg with leg ratio 4 and a second leg with
		// leg ratio 3.
		return ((object.getExchange().toUpperCase().startsWith("ICE") || object
				.getExchange().toUpperCase().startsWith("IPE"))
				&& subType == 47
				&& object.getLegs().length == 2
				&& object.getLegs()[0] != null
				&& object.getLegs()[0].getLegRatio() == 4
				&& object.getLegs()[1] != null && object.getLegs()[1]
				.getLegRatio() == 3);
	}

	private static boolean isTreasurySpreadOnCME_CBT(STASContractDate object,
			int subType) {
		return (object.getExchange().toUpperCase().startsWith("CME")
				&& object.getLegs().length == 2
				&& subType == 47
				&& TREASURY_SPREAD_LEGS.contains(object.getLegs()[0]
						.getCommodityCode()) && TREASURY_SPREAD_LEGS
				.contains(object.getLegs()[1].getCommodityCode()));
	}

	/**
	 * Commodity codes that both legs must belong to for isTreasurySpreadOnCME_CBT to match.
	 */
	private static final List TREASURY_SPREAD_LEGS = new ArrayList();
	static {
		TREASURY_SPREAD_LEGS.add("ZT");
		TREASURY_SPREAD_LEGS.add("Z3N");
		TREASURY_SPREAD_LEGS.add("ZF");
		TREASURY_SPREAD_LEGS.add("ZN");
		TREASURY_SPREAD_LEGS.add("SA");
		TREASURY_SPREAD_LEGS.add("7I");
		TREASURY_SPREAD_LEGS.add("SR");
		TREASURY_SPREAD_LEGS.add("ZB");
		TREASURY_SPREAD_LEGS.add("I3");
		TREASURY_SPREAD_LEGS.add("UB");
	}

	@Override
	public Tradable.Type getType() {
		return Tradable.Type.STRATEGY;
	}

	@Override
	public int getSubtype() {
		return subType;
	}

	public String getTypeDescription() {
		return NameGenerator.getInstance().getTypeDescription(
				exchange.getSession(), this);
	}

	public boolean isCompound() {
		return true;
	}

	@Override
	public int getSubObjectCount() {
		return legs.size();
	}

	@Override
	public ArrayList<Tradable> getSubObjects() {
		ArrayList<Tradable> result = new ArrayList<Tradable>();
		for (StrategyLeg l : legs) {
			// Legs whose tradable is not yet linked are skipped, so the result can be shorter than
			// getSubObjectCount().
			if (l.getTradable() != null) {
				result.add(l.getTradable());
			}
		}
		return result;
	}

	public ListModel getFutures() {
		// The model is rebuilt when it is absent or its size differs from the leg count. Only legs
		// whose tradable is a FUTURE are added.
		if (futures == null || futures.getSize() != legs.size()) {
			futures = new DefaultListModel();
			for (StrategyLeg leg : legs) {
				Tradable tradable = leg.getTradable();
				if (tradable != null && tradable.getType() == Tradable.Type.FUTURE) {
					futures.addElement(leg.getTradable());
				}
			}
		}
		return futures;
	}

	@Override
	public int getStrategyType() {
		return getSubtype();
	}

	@Override
	public StrategyLeg getLeg(int legNumber) {
		// Indexes are zero-based, and an index outside 0..getNumberOfLegs()-1 throws
		// IndexOutOfBoundsException.
		return legs.get(legNumber);
	}

	@Override
	public int getNumberOfLegs() {
		return legs.size();
	}

	public String getAbbreviatedName() {
		return NameGenerator.getInstance().getAbbreviatedName(this);
	}

	/**
	 * Set by the constructor; it is empty when the ExternalIDMgr lookup fails.
	 */
	List<StrategyCategory> categoryList;

	@Override
	public boolean hasCategory(com.peltalor.api.Strategy.StrategyCategory sc) {
		return categoryList.contains(sc);
	}

	public boolean shouldShowAveragePrice() {
		return shouldShowAveragePrice;
	}

	public static JStrategy create(JExchange exch, JCommodity commodity,
			STASContractDate object, Map<String, JTradable> extContractMap) {
		JSession session = exch.getSession();
		return new JStrategy(exch, commodity, object, extContractMap,
				session.isDownloadComplete());
	}

	@Override
	protected void link() {
		if (!isLinked()) {
			startLinking();
			try {
				for (JStrategyLeg leg : this.legs) {
					leg.link(extContractMap);
				}
				// The first leg's delivery month becomes this strategy's month. The strategy is
				// removed from the old month before it is added to the new one, so it stays listed
				// in only one month.
				if (this.legs.size() > 0 && legs.get(0).getTradable() != null) {
					JDeliveryMonth old = month;
					month = (JDeliveryMonth) legs.get(0).getTradable()
							.getDeliveryMonth();
					if (old != null) {
						old.removeStrategy(this);
					}
					month.addStrategy(this);
				}
				fullDisplayName = null; // make sure it will be re initialized
			} finally {
				finishLinking();
			}
		}
	}

	@Override
	public String getCFICode() {
		return "MXXXXX";
	}

	@Override
	protected String getContractTypeSpecificName() {
		return NameGenerator.getInstance().getShortDisplayName(this);
	}

	void changeDeliveryMonth(JDeliveryMonth m) {
		this.month = m;
	}

	@Override
	public void removeExpired() {
		super.removeExpired();
		// Deregistration from the commodity and the month is queued on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				deregister();
			}
		});
	}

	@Override
	public String toString() {
		return getShortDisplayName();
	}

	@Override
	public void dispose() {
		super.dispose();
		this.month = null;
		this.saraCommodity = null;
		this.exchange = null;
		// After this, getNumberOfLegs() and getSubObjectCount() return 0.
		this.legs.clear();
		if (futures != null) {
			futures.clear();
		}
	}
}

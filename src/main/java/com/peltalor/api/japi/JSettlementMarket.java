/*
 * Represents a settlement or minute market tradable built from a STAS contract date record. The
 * constructor checks the record's link fields and contract type, then stores the subtype, the link
 * code and the future session number. It then registers the market with its commodity. The
 * referenced future is found later in link(), by looking up the link code in the session's
 * reference data manager. Expiry deregisters the market on the Swing event thread.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Future;
import com.peltalor.api.SettlementMarket;
import com.peltalor.api.Tradable;
import com.peltalor.stas.STASContractDate;
import com.peltalor.util.Validator;

import java.util.AbstractList;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

final class JSettlementMarket extends JTradable implements SettlementMarket {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.peltalor.api.common.api_common_resources");

	/** 1 for a settlement market, 0 for a minute market */
	private int subType = 0;
	private Future future;
	/**
	 * Link code of the referenced future. link() resolves it into future, so getFuture() returns
	 * null until linking has run with a session present.
	 */
	private String futureCode;
	private Character sessionId;

	private JSettlementMarket(JExchange exch, JCommodity commodity,
			STASContractDate object) {
		super(exch, commodity, object);
		// Runs before any field is taken from the record and before register() adds this market to
		// its commodity.
		validateArguments(object);
		// Validation accepts only SETTLEMENT and MINUTE_MARKET, so SETTLEMENT maps to 1 and the
		// only other case, MINUTE_MARKET, maps to 0.
		subType = object.getContractType() == STASContractDate.ContractType.SETTLEMENT ? 1
				: 0;
		futureCode = object.getLinkCode();
		sessionId = object.getExternals().getFutureSessionNumber();
		register(); 
	}

	private void validateArguments(STASContractDate contract) {
		Validator.checkNotNull(contract.getLinkExchange(),
				"LinkExchange missing");
		Validator.checkNotNull(
				contract.getLinkCommodity(), "LinkCommodity missing");
		Validator.checkNotNull(
				contract.getLinkContractDate(), "LinkContractDate missing");
		STASContractDate.ContractType type = contract.getContractType();
		boolean condition = type == STASContractDate.ContractType.SETTLEMENT
				|| type == STASContractDate.ContractType.MINUTE_MARKET;
		Validator.checkTrue(condition,
				"Invalid contract type");
	}
	
	@Override
	protected void register() {
		super.register();
		saraCommodity.addSettlementMarket(this);
	}

	@Override
	protected void deregister() {
		super.deregister();
		saraCommodity.removeSettlementMarket(this);
	}

	@Override
	public Tradable.Type getType() {
		return Tradable.Type.SETTLEMENT;
	}

	@Override
	public int getSubtype() {
		return subType;
	}

	public String getTypeDescription() {
		// Any subtype other than 0 is described as a settlement market, which matches the 1/0
		// values set in the constructor.
		switch (subType) {
		case 0:
			return "MINUTE MARKET";
		default:
			return "SETTLEMENT MARKET";
		}
	}

	public boolean isCompound() {
		return false;
	}

	public int getSubObjectCount() {
		return 0;
	}

	@Override
	public AbstractList<Tradable> getSubObjects() {
		return null;
	}

	public Future getFuture() {
		return future;
	}

	@Override
	protected void link() {
		if (!isLinked()) {
			startLinking();
			try {
				JSession session = getSession();
				if (session != null) {
					JRefDataManager refMgr = session.getRefDataManager();
					// The cast expects the link code to name a Future. When there is no session,
					// future keeps its previous value.
					future = (Future) refMgr
							.getTradableFromCode(this.futureCode);
				}
			} finally {
				// Sits in finally so that linking is marked finished even if the lookup or the
				// cast throws.
				finishLinking();
			}
		}
	}

	static JTradable create(JExchange exch, JCommodity commodity,
			STASContractDate object) {
		return new JSettlementMarket(exch, commodity, object);
	}

	@Override
	protected String getContractTypeSpecificName() {
		// Example: subtype 0 with session 'A' gives "<month short name> <MinuteMarker text>
		// <CONTRACT_SESSION_CODE text>A". The date is used when there is no delivery month, and
		// the session part is left out when the session number is null.
		String name;
		if (getDeliveryMonth() != null) {
			name = getDeliveryMonth().getShortDisplayName();
		} else {
			name = getDate();
		}
		if (subType == 0) {
			name += " " + bundle.getString("MinuteMarker");
		} else {
			name += " " + bundle.getString("SettlementMarket");
		}
		Character sn = getSessionIdentifier();
		if (sn != null) {
			name += " " + bundle.getString("CONTRACT_SESSION_CODE") + sn;
		}
		return name;
	}

	@Override
	public void removeExpired() {
		super.removeExpired();
		// Deregistration is queued on the Swing event thread, so the commodity's settlement market
		// list changes there, after super.removeExpired() has returned.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JSettlementMarket.this.deregister();
			}
		});
	}

	/**
	 * Session identifier
	 */
	public Character getSessionIdentifier() {
		return sessionId;
	}
}

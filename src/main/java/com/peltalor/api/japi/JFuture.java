/*
 * Represents a futures contract date, marking it cash settled or physically settled from the
 * contract's externals and recording its session number. register and deregister add the future
 * to, and remove it from, its commodity and delivery month on top of what JTradable does.
 * removeExpired defers the deregistration to the Swing event thread. getContractTypeSpecificName
 * builds a label from the delivery month or date, plus resource-bundle codes for cash settlement
 * and session.
 */
package com.peltalor.api.japi;

import com.peltalor.api.CashSettled;
import com.peltalor.api.Future;
import com.peltalor.api.Tradable;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

final class JFuture extends JTradable implements Future, CashSettled {
	protected static ResourceBundle bundle = ResourceBundle
			.getBundle("com.peltalor.api.common.api_common_resources");
	// instance variables
	private Future.SubType subType = Future.SubType.PHYSICALLY_SETTLED;
	private Character sessionId;

	// constructors
	JFuture(JExchange exchange, JCommodity commodity, STASContractDate contract) {
		super(exchange, commodity, contract);
		Externals exn = contract.getExternals();
		// Either the externals' cash-settled flag or a cash-settled contract type is enough.
		if (exn.isCashSettled() || exn.getContractType().equals(STASContractDate.CASH_SETTLED_FUTURE)) {
			this.subType = Future.SubType.CASH_SETTLED;
		}
		this.sessionId = exn.getFutureSessionNumber();
		// Registration runs only after the super constructor and the field setup above have
		// finished.
		register();
	}

	@Override
	protected void register() {
		super.register();
		this.saraCommodity.addFuture(this);
		this.month.setFuture(this);
	}

	@Override
	protected void deregister() {
		super.deregister();
		this.saraCommodity.removeFuture(this);
		this.month.removeFuture(this);
	}

	/**
	 * For example, a cash-settled future with session A yields the month's short name, a space,
	 * the cash-settled code, a space, then the session code followed by A.
	 */
	@Override
	protected String getContractTypeSpecificName() {
		StringBuilder sb = new StringBuilder();
		if (this.getDeliveryMonth() != null) {
			sb.append(this.getDeliveryMonth().getShortDisplayName());
		} else {
			sb.append(this.getDate());
		}

		if (this.isCashSettled()) {
			sb.append(' ');
			sb.append(bundle.getString("CASH_SETTLED_CODE"));
		}
		Character sn = this.getSessionIdentifier();
		if (sn != null) {
			sb.append(' ');
			sb.append(bundle.getString("CONTRACT_SESSION_CODE") + String.valueOf(sn));
		}

		return sb.toString();
	}

	/*********************
	 * Tradable Interface methods
	 ************************/

	@Override
	public Type getType() {
		return Tradable.Type.FUTURE;
	}

	@Override
	public int getSubtype() {
		// Returns the enum's position, so reordering Future.SubType changes the numbers that
		// callers see.
		return this.subType.ordinal();
	}

	public String getTypeDescription() {
		return bundle.getString("Future");
	}

	public boolean isCompound() {
		return false;
	}

	public int getSubObjectCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getSubObjects() {
		return null;
	}

	public ListModel getOptions() {
		return this.month.getOptions();
	}

	public ListModel getStrategies() {
		return this.month.getStrategies();
	}

	static JFuture create(JExchange exchange, JCommodity commodity, STASContractDate date)
			throws IllegalArgumentException {
		return new JFuture(exchange, commodity, date);
	}

	@Override
	public String toString() {
		return this.getShortDisplayName();
	}

	@Override
	public void removeExpired() {
		super.removeExpired();
		// deregister is posted to the Swing event thread, so it runs after this method and the
		// base removal have returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFuture.this.deregister();
			}
		});
	}

	/*********************
	 * CashSettled Interface methods
	 ************************/

	public boolean isCashSettled() {
		return this.subType == Future.SubType.CASH_SETTLED;
	}

	public Character getSessionIdentifier() {
		return this.sessionId;
	}
}

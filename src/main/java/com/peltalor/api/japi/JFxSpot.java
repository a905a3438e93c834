/*
 * Represents a spot FX contract date that adds itself to its commodity's FX list on creation and
 * removes itself from it once expired. Its short display name comes from the session's name
 * translator for the contract code, falling back to the name and date joined by a slash.
 */
package com.peltalor.api.japi;

import com.peltalor.api.FXSpot;
import com.peltalor.api.Tradable;
import com.peltalor.stas.STASContractDate;

import java.util.AbstractList;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class JFxSpot extends JTradable implements FXSpot {
	private final static Logger logger = Logger.getLogger(JFxSpot.class);
	protected static ResourceBundle bundle = ResourceBundle
			.getBundle("com.peltalor.api.common.api_common_resources");

	/**
	 * Private, so instances come from create, and registration is the last step of construction.
	 */
	private JFxSpot(JExchange exchange, JCommodity commodity,
			STASContractDate contract) {
		super(exchange, commodity, contract);
		register();
	}

	@Override
	protected void register() {
		super.register();
		this.saraCommodity.addFx(this);
	}

	@Override
	protected void deregister() {
		super.deregister();
		this.saraCommodity.removeFx(this);
	}

	@Override
	public String getShortDisplayName() {
		String shortDisplayName = this.exchange.getSession()
		.getNameTranslator().getShortName(this.getCode());
		// A missing translation falls back to the contract-specific name; for example, name N and
		// date D give "N/D".
		if (shortDisplayName == null) {
			return getContractTypeSpecificName();
		}
		return shortDisplayName;
	}

	@Override
	protected String getContractTypeSpecificName() {
		return this.getName() + "/" + this.getDate();
	}

	/*********************** Tradable Interface methods ************************/

	@Override
	public Type getType() {
		return Tradable.Type.SPOT_FX;
	}

	@Override
	public int getSubtype() {
		return 0;
	}

	public String getTypeDescription() {
		return bundle.getString("FxSpot");
	}

	public boolean isCompound() {
		return false;
	}

	public int getSubObjectCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public AbstractList<Tradable> getSubObjects() {
		return null;
	}

	static JTradable create(JExchange exchange, JCommodity commodity,
			STASContractDate object) {
		return new JFxSpot(exchange, commodity, object);
	}

	@Override
	public void removeExpired() {
		super.removeExpired();
		// Deregistration is posted to the Swing event thread and runs after the base removal.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFxSpot.this.deregister();
			}
		});

	}
}

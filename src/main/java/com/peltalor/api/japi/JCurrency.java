/*
 * Holds a currency's name, exchange rate and expiry status, and keeps them in step with
 * StasCurrency messages. registerUpdaters gives the session two listeners. The first handles new
 * and updated messages from the session's own connection: it looks the currency up by the
 * message's destination through the ref-data manager, copies the rate and GUID in, then tells the
 * session the rate changed. The second marks a known currency INACTIVE when a delete message
 * arrives. Expiry changes go to listeners through a PropertyChangeSupport created on first use.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Currency;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.common.ExpiryStatusOwner;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.util.GUID;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class JCurrency implements ExpiryStatusOwner, GUIDDelegate, Currency {
	private String name;

	private double exchangeRate;

	private GUID guid;

	/**
	 * Starts VALID; only setExpiryStatus changes it, so a fresh currency reports VALID until a
	 * delete message arrives.
	 */
	private ExpiryStatus status = ExpiryStatus.VALID;

	/**
	 * Built on demand by getPropertyChangeSupport; every add, remove and fire path goes through
	 * that getter rather than this field.
	 */
	private PropertyChangeSupport delegate;

	JCurrency(String name) {
		this.name = name;
	}

	void setExchangeRate(double value) {
		exchangeRate = value;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public String getName() {
		return name;
	}

	private static class CurrencyUpdater implements StasObjectListener<StasCurrency>, JAPIUpdater {
		JSession session;

		public CurrencyUpdater(JSession session) {
			this.session = session;
		}

		public void newObject(StasCurrency object, StasConnection connection) {
			// Messages from a connection other than the session's current one are dropped; the
			// test compares references, not equals.
			if (connection != getConnection()) {
				return;
			}
			JRefDataManager refMgr = session.getRefDataManager();
			String cur = object.getDestination();
			JCurrency currency = refMgr.getCurrency(cur);
			currency.update(object, session);
		}

		public void start() {
			// Both the plain and the update handler feed the same newObject, so a currency's first
			// message and later changes take one path through update.
			StasCurrency.MESSAGE_HANDLER.addListener(this);
			StasCurrency.MESSAGE_HANDLER_UPD.addListener(this);
		}

		public void stop() {
			StasCurrency.MESSAGE_HANDLER.removeListener(this);
			StasCurrency.MESSAGE_HANDLER_UPD.removeListener(this);
		}

		public StasConnection getConnection() {
			return session.getConnection();
		}
	}
	
	/**
	 * The rate is stored before notifyExchangeRateUpdate runs, so anything reacting to the
	 * notification reads the new rate.
	 */
	private void update(StasCurrency data, JSession session){
		setExchangeRate(data.getExchangeRate());
		setGUID(data.getGuid(),session);
		session.notifyExchangeRateUpdate(name);
	}

	private static class CurrencyDelete implements StasObjectListener<StasCurrency>, JAPIUpdater {
		JSession session;

		public CurrencyDelete(JSession session) {
			this.session = session;
		}

		public void newObject(StasCurrency object, StasConnection connection) {

			if (connection != getConnection()) {
				return;
			}
			JRefDataManager refDataMgr = session.getRefDataManager();
			String cur = object.getDestination();
			// Only currencies the ref-data manager already knows are marked; a delete for an
			// unknown code does nothing.
			if (refDataMgr.isCurrencyAvailable(cur)) {
				refDataMgr.getCurrency(cur).setExpiryStatus(ExpiryStatus.INACTIVE);
			}

		}

		public void start() {
			StasCurrency.MESSAGE_HANDLER_DEL.addListener(this);
		}

		public void stop() {
			StasCurrency.MESSAGE_HANDLER_DEL.removeListener(this);

		}

		public StasConnection getConnection() {
			return session.getConnection();
		}
	}

	public static void registerUpdaters(JSession session) {
		session.registerUpdater(new CurrencyUpdater(session));
		session.registerUpdater(new CurrencyDelete(session));
	}

	private PropertyChangeSupport getPropertyChangeSupport() {
		if (delegate == null) {
			delegate = new PropertyChangeSupport(this);
		}
		return delegate;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		getPropertyChangeSupport().addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		getPropertyChangeSupport().addPropertyChangeListener(name, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		getPropertyChangeSupport().removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener l) {
		getPropertyChangeSupport().removePropertyChangeListener(name, l);
	}

	public void setExpiryStatus(ExpiryStatus gtStatus) {
		// Setting the same status again fires no event, so listeners see only real transitions.
		if (status != gtStatus) {
			ExpiryStatus oldStatus = status;
			status = gtStatus;
			getPropertyChangeSupport().firePropertyChange("ExpiryStatus", oldStatus, status);
		}
	}

	public GUID getGUID() {
		return guid;
	}

	private void setGUID(GUID guid, JSession session) {
		// Only the first non-null GUID is kept, and later messages carrying a different one are
		// ignored. addExpiryStatusOwner therefore runs at most once per currency.
		if (this.guid == null && guid != null) {
			this.guid = guid;
			session.getRefDataManager().addExpiryStatusOwner(getName(), this);
		}
	}

	public ExpiryStatus getExpiryStatus() {
		return status;
	}

	public String toString() {
		return getName();
	}
}

/*
 * Holds one trader account's positions, keyed by tradable code, and derives account figures from
 * them: P&L scaled by each commodity's exchange rate, lot totals, margin and buying power. The
 * constructor subscribes to the session's "stasObjectProperty" events and registers the account as
 * an expiry-status owner. dispose clears the collections and drops that subscription. Static
 * nested updaters, registered through registerUpdaters, create or refresh accounts from account
 * messages and mark them EXPIRED on delete messages. Expiry later removes the account on the Swing
 * event thread.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuyingPower;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasTraderAccount;
import com.peltalor.util.Disposable;
import com.peltalor.util.GUID;
import com.peltalor.util.PropertyChangeSupportEx;
import com.peltalor.util.config.Config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class JTraderAccount extends TraderAccount implements ExpiryDelegate, GUIDDelegate, Disposable
{
	private static final Logger logger = Logger.getLogger(JTraderAccount.class);
	
	/**
	 * Aggregate methods lock on this map itself, so iteration sees no concurrent put or remove.
	 */
	private final Map<String, JTraderPosition> positionMap = Collections.synchronizedMap(new HashMap<String, JTraderPosition>());
	private final GUID guid;

	/**
	 * A value of zero or less turns off the ratio arithmetic in createBuyingPower.
	 */
	private int loss_limit = 0;
	/**
	 * Swing list model holding each tradable at most once; every add is preceded by a contains
	 * check.
	 */
	private final DefaultListModel tradablesWithPositions = new DefaultListModel();
	private final JSession session;
	private String rating;
	private BuyingPower buyingPower;
	private boolean flattenAtEndOfDay;
	private ExpiryStatus expiryStatus = ExpiryStatus.VALID;
	private ExpiryDelegate.Zombie zombie;
	private PropertyChangeSupportEx eventDelegate;
	
	/**
	 * The load-time suffix gives the group name a different value in each run.
	 */
	public static final String SINGLE_USER_GROUP = "SINGLE_USER_GROUP_"+System.currentTimeMillis();
	
	private final TraderAccountUpdater traderAccountUpdater;
	

//=============================================================================
// Construction and Init
//=============================================================================
	protected JTraderAccount(StasTraderAccount stasAccount, JSession session)
	{
		super(
			stasAccount.getName(),
			stasAccount.getDisplayName(),
			stasAccount.getBackOfficeId(),
			stasAccount.isTradable(),
			stasAccount.getBrokerOrderRoutesList()
		);
		
		this.session = session;
		traderAccountUpdater = new TraderAccountUpdater(session, this);
		// Messages whose account name matches this one reach update through this listener; dispose
		// removes it under the same property name.
		this.session.addPropertyChangeListener("stasObjectProperty", traderAccountUpdater);

		loss_limit = stasAccount.getLossLimit();
		rating = stasAccount.getRating();
		flattenAtEndOfDay = stasAccount.isFlattenAtEndOfDay();
		setBrokerOrderRoutes(stasAccount.getBrokerOrderRoutes());
		
		guid = stasAccount.getGuid();
		
		session.getRefDataManager().addExpiryStatusOwner(
				stasAccount.getDisplayName(), this);

	}

	public double getPnL()
	{
		synchronized (positionMap)
		{
			double pnl = 0.0;
			for (JTraderPosition pos :positionMap.values()) {
				double xrate = pos.getTradable().getCommodity().getExchangeRate();
				// Each position's P&L is divided by its commodity's rate; a rate of zero yields an
				// infinite or NaN total.
				pnl += pos.getTotalPL()/xrate;
			}
			return pnl;
		}
	}
	
	public double getCumPnL()
	{
		synchronized (positionMap)
		{
			double pnl = 0.0;
			for (JTraderPosition pos :positionMap.values())
			{
				double xrate = pos.getTradable().getCommodity().getExchangeRate();
				pnl += pos.getCumulativePL()/xrate;
			}
			return pnl;
		}
	}
	
	public int getTotalBuys()
	{
		synchronized (positionMap)
		{
			int buys = 0;
			for (JTraderPosition pos : positionMap.values())
			{
				buys += pos.getBoughtLots();
			}
			return buys;
		}
	}
	
	public int getTotalSells()
	{
		synchronized (positionMap)
		{
			int sells = 0;
			for (JTraderPosition pos : positionMap.values())
			{
				sells += pos.getSoldLots();
			}
			return sells;
		}
	}
	
	public double getMarginPerLot(Tradable tradable)
	{
		double marginPerLot = 0.0;

		if (tradable == null) return marginPerLot;

		JRating rating = getRating();
		if (rating != null) {
			// Margin for exactly one lot; stays 0.0 when the tradable is null or the rating name
			// does not resolve.
			marginPerLot = rating.getMargin(tradable, 1, this);
		}
		return marginPerLot;
	}
	
	@Override
	public int getLossLimit()
	{
		return loss_limit;
	}

	@Override
	public void updateLossLimit(int newLossLimit)
	{
		// An unchanged limit returns early and skips the recomputation.
		if (loss_limit == newLossLimit)
		{
			return;
		}

		loss_limit = newLossLimit;
		createBuyingPower();
	}

	public BuyingPower getBuyingPower()
	{
		// Recomputed on every call, so the result follows the current positions and loss limit.
		createBuyingPower();
		return buyingPower;
	}
	
	private void createBuyingPower()
	{
		double ope = 0.0;
		synchronized (positionMap)
		{
			for (JTraderPosition pos : positionMap.values())
			{
				ope += pos.getRawOPE();
			}
		}
		
		// Example: loss_limit 1000, P&L -200, OPE 300 give divisor 800 and opePercent 37.5. bpu is
		// (200+300)/1000 = 0.5, so the last two BuyingPower arguments are 50 and 50. With
		// loss_limit at 0 or below, opePercent stays 0 and bpu stays 1, giving 0 and 100.
		double opeDivisor = loss_limit + getPnL();
		
		double opePercent = 0.0;
		double bpu        = 1;
		if (loss_limit > 0)
		{
			if (opeDivisor ==0)
			{
				opePercent = 100;
			}
			else
			{
				opePercent = ope * 100 / opeDivisor;
			}
			bpu = (-getPnL() + ope) / loss_limit;
		}

		buyingPower =
			new BuyingPower(0.0, opePercent, 100.0 * (1.0 - bpu), 100.0 * bpu);
	}

	void addPosition(TraderPosition position)
	{
		synchronized (positionMap)
		{
			// Replaces any position with the same code; the cast requires a JTraderPosition.
			positionMap.put(position.getTradable().getCode(), (JTraderPosition) position);
		}

		// Only positions with adjustments enter the list model.
		if (position.hasPositionAdjustments())
		{
			Tradable tradable = position.getTradable();
			if (tradablesWithPositions.contains(tradable))
			{
				return;
			}
			tradablesWithPositions.addElement(tradable);
		}

	}
	
	void removePosition(TraderPosition position)
	{
		synchronized (positionMap)
		{
			positionMap.remove(position.getTradable().getCode());
		}
		tradablesWithPositions.removeElement(position.getTradable());
	}
	
	/**
	 * Adds the tradable to the list model or removes it, so membership matches the position's
	 * current adjustment state.
	 */
	void refreshPosition(TraderPosition position)
	{
		if (!position.hasPositionAdjustments())
		{
			if (tradablesWithPositions.contains(position.getTradable()))
			{
				tradablesWithPositions.removeElement(position.getTradable());
			}
		}
		else
		{
			if (!tradablesWithPositions.contains(position.getTradable()))
			{
				tradablesWithPositions.addElement(position.getTradable());
			}
		}
	}
	

//=============================================================================
// Accessors and Mutators
//=============================================================================
	public ListModel getTradablesWithPositions()
	{
		return tradablesWithPositions;
	}

	public JSession getSession()
	{
		return session;
	}
	
	public JRating getRating()
	{
		JRefDataManager refMgr = getSession().getRefDataManager();
		// Resolves the stored rating name; the result may be null, which callers check.
		return refMgr.getRatingMgr().getRating(rating);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		getEventDelegate().addPropertyChangeListener(l);
	}
	public void addPropertyChangeListener(String name,PropertyChangeListener l)
	{
		getEventDelegate().addPropertyChangeListener(name, l);
	}
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		getEventDelegate().removePropertyChangeListener(l);
	}
	public void removePropertyChangeListener(String name,
			PropertyChangeListener l)
	{
		getEventDelegate().removePropertyChangeListener(name, l);
	}
	
	private PropertyChangeSupportEx getEventDelegate()
	{
		// Created on first use by any listener method or by setExpiryStatus.
		if (eventDelegate == null)
		{
			eventDelegate = new PropertyChangeSupportEx(this);
		}
		return eventDelegate;
	}	


	public GUID getGUID()
	{
		return guid;
	}
	
//=============================================================================
// Expiry delegate
//=============================================================================
@Override
public void removeExpired()
{
	// Removal is queued onto the Swing event thread rather than run on the caller's thread.
	SwingUtilities.invokeLater(new Runnable()
	{
		@Override
		public void run()
		{
			session.getRefDataManager().removeAccount(JTraderAccount.this);
		}
	});
}

public void setZombie(ExpiryDelegate.Zombie z)
{
	this.zombie = z;
}

public ExpiryStatus getExpiryStatus()
{
	return expiryStatus;
}

@Override
public void setExpiryStatus(ExpiryStatus gtStatus)
{
	// Once PURGED the status never changes, and setting the same status fires nothing. A move to
	// EXPIRED registers the account with the session before listeners are notified.
	if (expiryStatus != gtStatus && expiryStatus != ExpiryStatus.PURGED)
	{
		ExpiryStatus old = this.expiryStatus;
		expiryStatus = gtStatus;
		if (gtStatus == ExpiryStatus.EXPIRED)
		{
			session.registerExpired(this);
		}
		
		getEventDelegate().firePropertyChange("ExpiryStatus",old,this.expiryStatus);
	}
}

//=============================================================================
// Account updaters
//=============================================================================
private void update(StasTraderAccount stasAccount)
{
	// Keeps this account's own name, since updates are matched by name.
	setAttributes(getName(), stasAccount.getDisplayName(), stasAccount.getBackOfficeId(),stasAccount.isTradable());

	// Assigned directly, without updateLossLimit's recomputation; getBuyingPower recomputes
	// anyway.
	loss_limit = stasAccount.getLossLimit();

	// If the new name is unknown but the current one resolves, the current rating is kept and an
	// error is logged. If neither resolves, the new name is taken.
	String newRatingName = stasAccount.getRating();
	// Keep the current rating if the new one is not available.
	if ((getSession().getRefDataManager().getRatingMgr().getRating(newRatingName) == null)
			&& (getSession().getRefDataManager().getRatingMgr().getRating(
					rating) != null))
	{
		logger.error("New rating " + newRatingName + " is ignored" +
				" for account " + getName() + " since it is not available.");
	} else {
		rating = newRatingName;
	}
	flattenAtEndOfDay = stasAccount.isFlattenAtEndOfDay();
}

static void registerUpdaters(JSession session)
{
	// One updater handles create and update messages; the other handles delete messages.
	session.registerUpdater(new AccountUpdater(session));
	session.registerUpdater(new AccountDelete(session));
}

JTraderPosition getPosition(Tradable tradable)
{
	String key = tradable.getCode();
	
	synchronized (positionMap)
	{
		JTraderPosition result = positionMap.get(key);
		// A missing, EXPIRED or PURGED position is replaced by a fresh one, of the purgeable kind
		// in global-trading sessions, and stored so later calls return the same object.
		if ((result == null) || (result.getExpiryStatus() == ExpiryStatus.EXPIRED || result.getExpiryStatus() == ExpiryStatus.PURGED))
		{
			if (session.isGlobalTrading()) {
				result = new JPurgeableTraderPosition(tradable, this);
			} else {
				result = new JTraderPosition(tradable, this);
			}
			positionMap.put(key, result);
		}
		return result;
	}
}

public Map<String, JTraderPosition>getPositionMap(){
	// Returns the live synchronized map; callers iterating it must hold its lock.
	return positionMap;
	
}

public boolean isFlattenAtEndOfDay()
{
	return flattenAtEndOfDay;
}

@Override
public boolean isTradable()
{
	// A rating name that fails to resolve makes the account untradable, and no rating name leaves
	// the superclass flag to decide. The system user's session overrides both.
	boolean isTradable = super.isTradable() && (rating == null || getRating() != null);
	
	// The system user's accounts are always tradable.
	return Config.getSystemUser().equalsIgnoreCase(session.getUser().getUserId()) ||
            isTradable;
}

public double getMargin()
{
	double margin = 0.0;
	// A fresh ORM manager is used for each margin calculation.
	JORMManager ormManager = new JORMManager();
	
	synchronized (positionMap)
	{
		for (TraderPosition position : positionMap.values())
		{
			if ( position instanceof JTraderPosition)
			{
				Tradable t = position.getTradable();
				// Tradables flagged for ORM calculation use the ORM manager. The others use the
				// rating's margin for the lots returned by getRiskiestPossiblePosition(0), and add
				// nothing when the rating does not resolve.
				if (JORMManager.isORMCalculation(session, t)) {
					margin += ormManager.getMarginRequired(t, this, 0, null, true);
				}
				else
				{
					JRating r = getRating();
					if (r != null)
					{
						JTraderPosition aPos = (JTraderPosition) position;
						int lotsToMargin = (aPos).getRiskiestPossiblePosition(0);
						margin += r.getMargin(aPos.getTradable(), lotsToMargin, this);
					}
				}
			}
		}
	}
	return margin;
}

/**
 * Passes only StasTraderAccount values with this account's name on to update; other property names
 * and value types are ignored.
 */
private static class TraderAccountUpdater implements PropertyChangeListener
{
	private final JSession session;
	private final JTraderAccount account;
	
	TraderAccountUpdater(JSession session, JTraderAccount account)
	{
		this.session = session;
		this.account = account;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("stasObjectProperty".equals(evt.getPropertyName()))
		{
			Object newObject = evt.getNewValue();
			
			if (newObject instanceof StasTraderAccount)
			{
				StasTraderAccount sta = (StasTraderAccount) newObject;
				
				if (account.getName().equals(sta.getName()))
				{
					account.update(sta);
				} 
			}
		}
	}
}
/**
 * Listens on both the initial and the update account handlers, so one account message either
 * creates an account or refreshes it.
 */
private static class AccountUpdater implements StasObjectListener<StasTraderAccount>,JAPIUpdater
{
	private final JSession session;

	AccountUpdater(JSession session)
	{
		this.session = session;
	}
	
	@Override
	public void newObject(StasTraderAccount object, StasConnection connection)
	{		
		// Reference comparison: messages from any connection other than the session's current one
		// are dropped.
		if (connection != getConnection())
		{
			return;
		}
		
		// Find the correct trader account
		JRefDataManager rm = session.getRefDataManager();
		// Looked up by the message's destination. An unknown account is constructed and added, and
		// a known one is updated in place.
		JTraderAccount traderAccount = rm.getTraderAccount(object
				.getDestination());

		if (traderAccount == null)
		{
			session.getRefDataManager().addAccount(
					new JTraderAccount(object, session));
		}
		else
		{
			traderAccount.update(object);
		}
		
		// Pair the single user group with this account and with the session user.
		Permissions.getInstance().addTraderAccountGroupTraderAccountPair(JTraderAccount.SINGLE_USER_GROUP, object.getName());
		Permissions.getInstance().addTraderAccountGroupUserPair(JTraderAccount.SINGLE_USER_GROUP, session.getUser().getUserId());
	}

	@Override
	public void start()
	{
		// stop must remove this listener from the same two handlers.
		StasTraderAccount.MESSAGE_HANDLER.addListener(this);
		StasTraderAccount.MESSAGE_HANDLER_UPD.addListener(this);
	}
	
	@Override
	public void stop()
	{
		StasTraderAccount.MESSAGE_HANDLER.removeListener(this);
		StasTraderAccount.MESSAGE_HANDLER_UPD.removeListener(this);
	}

	@Override
	public StasConnection getConnection()
	{
		return session.getConnection();
	}	
}

/**
 * A delete message does not remove the account directly. It sets EXPIRED, which registers the
 * account with the session through setExpiryStatus.
 */
private static class AccountDelete implements StasObjectListener<StasTraderAccount>,JAPIUpdater
{
	private final JSession session;

	AccountDelete(JSession session)
	{
		this.session = session;
	}
	
	@Override
	public void newObject(StasTraderAccount object, StasConnection connection)
	{		
		if (connection != getConnection())
		{
			return;
		}
		
		JRefDataManager mgr = session.getRefDataManager();
		JTraderAccount account = mgr.getTraderAccount(object.getDestination());
		if (account != null)
		{
			// Has no effect on an account that is already PURGED or EXPIRED.
			account.setExpiryStatus(ExpiryStatus.EXPIRED);
		}
	}

	@Override
	public void start()
	{
		StasTraderAccount.MESSAGE_HANDLER_DEL.addListener(this);
			
	}
	
	@Override
	public void stop()
	{
		StasTraderAccount.MESSAGE_HANDLER_DEL.removeListener(this);
	}

	@Override
	public StasConnection getConnection()
	{
		return session.getConnection();
	}	
}

@Override
public void dispose()
{
	// Clears both collections and the cached buying power; the same property name as the
	// constructor's is needed to detach the listener.
	tradablesWithPositions.clear();
	positionMap.clear();
	buyingPower = null;
	
	session.removePropertyChangeListener("stasObjectProperty", traderAccountUpdater);

	
}

}

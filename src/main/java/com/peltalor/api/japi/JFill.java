/*
 * Turns fill messages from the STAS connection into JFill objects that carry the resolved
 * tradable, trader account, order, side and parsed price. FillUpdater listens to StasFill messages
 * for one session. For each message it either refreshes a known fill through populateDetails or
 * builds a new fill and adds it to the order manager, then signals a position update.
 * populateDetails throws IllegalArgumentException when the reference data manager does not know
 * the contract or account, and the updater logs that and drops the message. Each fill registers
 * with the reference data manager as the owner of its expiry status under its fill ID.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.common.AbstractFill;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.GUIDDelegate;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.util.GUID;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class JFill extends AbstractFill implements ExpiryDelegate, GUIDDelegate {
	private static Logger logger = Logger.getLogger(JFill.class);
	private JTraderAccount account;
	private GUID guid;
	private ExpiryStatus expiryStatus;
	private Zombie zombie;
	private String exchangeFillId;
	private String exchangeRawPrice;
	private String executionID;
	private String counterParty;
	private int legNumber;
	private int subType;
	private long sequence;
	private long orderHistorySeq;

	/**
	 * fillId is set first because populateDetails rejects data whose fill ID differs from it. The
	 * expiry-owner registration is reached only when populateDetails did not throw.
	 */
	private JFill(JSession session, StasFill data) {
		fillId = data.getFillId();
		populateDetails(session, data);
		session.getRefDataManager().addExpiryStatusOwner(fillId, this);
	}

	/**
	 * Copies another fill's values field by field, but resets the expiry status to VALID instead
	 * of copying it, and registers the copy as an expiry owner under the same fill ID.
	 */
	private JFill(JFill jFill) {
		tradable = jFill.getTradable();
		guid = jFill.getGUID();
		expiryStatus = ExpiryStatus.VALID;
		account = jFill.getTraderAccount();
		order = jFill.getOrder();
		lots = jFill.getLots();
		fillType = jFill.getFillType();
		timeFilled = jFill.getTimeFilled();
		timeHostReceived = jFill.getTimeHostReceived();
		fillId = jFill.getId();
		buySell = jFill.getBuySell();
		price = jFill.getPrice();
		userName = jFill.getUserName();
		// The session is reached through the account, so the account must already be assigned
		// above.
		account.getSession().getRefDataManager().addExpiryStatusOwner(fillId, this);
		exchangeFillId = jFill.getExchangeFillId();
		exchangeRawPrice = jFill.getExchangeRawPrice();
		executionID = jFill.getExecutionID();
		subType = jFill.getSubType();
		legNumber = jFill.getLegNumber();
		counterParty = jFill.getCounterParty();
		sequence = jFill.getSequence();
		orderHistorySeq = jFill.getOrderHistorySequence();
	}

	/**
	 * Refreshes the fields from a message with the same fill ID. It throws
	 * IllegalArgumentException on an ID mismatch, or when the contract code or the account name is
	 * unknown to the reference data manager. Fields assigned before the throw, such as a null
	 * tradable, keep their new values.
	 */
	public void populateDetails(JSession session, StasFill data) {
		if (!fillId.equals(data.getFillId())) {
			throw new IllegalArgumentException("Fill update failed. ID does not match: " + fillId + " - "
					+ data.getFillId());
		}
		String tradableCode = data.getContractDateCode();
		JRefDataManager manager = session.getRefDataManager();
		tradable = manager.getTradableFromCode(data.getContractDateCode());
		if (tradable == null) {
			throw new IllegalArgumentException("Fill discarded. Contract " + tradableCode + " not found");
		}
		String traderAccountName = data.getTraderAccount();
		account = manager.getTraderAccount(data.getTraderAccount());
		if (account == null) {
			throw new IllegalArgumentException("Fill discarded. Account " + traderAccountName + " not found");
		}
		expiryStatus = ExpiryStatus.VALID;
		String orderID = data.getOrderId();
		// getSession reads the account assigned above, so the account lookup must stay before this
		// line. An unknown order leaves order null, which the price step below allows.
		order = getSession().getOrderManager().getOrder(orderID);
		guid = data.getGuid();
		lots = data.getLots();
		fillType = convertFillType(data.getFillType());
		timeFilled = data.getFillTime();
		timeHostReceived = data.getTimeHostReceived();
		userName = data.getUser();
		exchangeFillId = data.getExchangeFillId();
		exchangeRawPrice = data.getExchangeRawPrice();
		executionID = data.getExecutionID();
		subType = data.getFillSubType();
		legNumber = data.getLegNumber();
		counterParty = data.getCounterPart();
		openClose = data.getOpenClose();

		// Any side other than BUY, SELL or TWO_SIDED, including null, becomes CROSS.
		if (data.getSide() == OrderSide.BUY) {
			buySell = BuySell.BUY;
		} else if (data.getSide() == OrderSide.SELL) {
			buySell = BuySell.SELL;
		} else if (data.getSide() == OrderSide.TWO_SIDED) {
			buySell = BuySell.TWO_SIDED;
		} else {
			buySell = BuySell.CROSS;
		}

		String priceText = data.getPrice();
		// When the fill is a leg of a strategy order and the strategy quotes more decimals than
		// the leg, the price text is parsed with the strategy's format. For example, a 4-decimal
		// strategy over a 2-decimal leg uses the 4-decimal format, and equal decimals fall back to
		// the leg's own format.
		if (order != null && order.getTradable() instanceof JStrategy && order.getTradable() != tradable
				&& order.getTradable().getPriceFormat().getDecimals() > tradable.getPriceFormat().getDecimals()) {
			price = ((JTradable) order.getTradable()).getPriceFormat().getAPIPrice(priceText);
		} else {
			price = ((JTradable) tradable).getPriceFormat().getAPIPrice(priceText);
		}
		tradeDate = data.getTradeDate();
		sequence = data.getOrderSequenceNumber();
		orderHistorySeq = data.getOrderHistorySequenceNumber();
	}

	/**
	 * Returns null until an account is set, so registerFill and removeExpired depend on the
	 * account being in place.
	 */
	private JSession getSession() {
		if (account != null) {
			return account.getSession();
		}
		return null;
	}

	private void registerFill() {
		JOrderManager om = getSession().getOrderManager();
		om.addFill(this);
	}

	public JTraderAccount getTraderAccount() {
		return account;
	}
	public boolean isDrillable() {
		return false;
	}
	public int getSubObjectCount() {
		return 0;
	}
	public boolean isCompound() {
		return false;
	}
	@SuppressWarnings("unchecked")
	public ArrayList getSubObjects() {
		return null;
	}
	public ExpiryStatus getExpiryStatus() {
		return expiryStatus;
	}
	/**
	 * Ignores null and unchanged values. PURGED is final, and from EXPIRED only PURGED is
	 * accepted, so VALID to EXPIRED to PURGED fires two events while EXPIRED back to VALID is
	 * dropped. Each accepted change fires an ExpiryStatus property change with the old and new
	 * status.
	 */
	public void setExpiryStatus(ExpiryStatus gtStatus) {
		if (gtStatus != null && gtStatus != expiryStatus && expiryStatus != ExpiryStatus.PURGED) {
			if (expiryStatus == ExpiryStatus.EXPIRED && gtStatus != ExpiryStatus.PURGED) {
				return;
			}
			ExpiryStatus oldStatus = expiryStatus;
			expiryStatus = gtStatus;
			firePropertyChange("ExpiryStatus", oldStatus, expiryStatus);
		}
	}
	public GUID getGUID() {
		return guid;
	}
	public void removeExpired() {
		getSession().getOrderManager().removeFill(this);
		removeAllPropertyChangeListeners();
	}
	public void setZombie(Zombie newZombie) {
		zombie = newZombie;
	}

	/**
	 * A null account is ignored, and the current account is kept.
	 */
	public void setTraderAccount(JTraderAccount account) {
		if (account != null) {
			this.account = account;
		}
	}

	/**
	 * Listener for one session. start adds it to the shared StasFill handler and stop removes it.
	 */
	private static class FillUpdater implements StasObjectListener<StasFill>, JAPIUpdater {
		private JSession session;

		public FillUpdater(JSession session) {
			this.session = session;
		}

		@Override
		public void newObject(StasFill object, StasConnection connection) {
			try {
				// The message handler is shared, so messages from any connection other than this
				// session's are ignored.
				if (session.getConnection() != connection) {
					return;
				}
				String exchange = object.getExchange();
				// While end-of-session handling runs for the fill's exchange, the message is
				// queued with the session under that exchange instead of being applied now.
				if (session.isEndOfSessionStarted(exchange)) {
					session.addEndOfSessionEvent(exchange, this, object);
				} else {
					JOrderManager orderManager = session.getOrderManager();
					JFill fill = orderManager.getFill(object.getFillId());
					// A known fill is updated in place only when the message carries zero or more
					// lots. Otherwise, or when the ID is unknown, a new JFill is built and added
					// to the order manager.
					if (fill != null && object.getLots() >= 0) {
						fill.populateDetails(session, object);
						// After the refresh, a retained fill that the account's position holds as
						// an adjustment is removed from that position's adjustments.
						if (fill.getFillType() == FillType.RETAINED) {
							JRefDataManager refData = session.getRefDataManager();
							TraderAccount account = refData.getTraderAccount(object.getTraderAccount());
							Tradable tradable = refData.getTradableFromCode(object.getContractDateCode());
							TraderPosition position = tradable.getTraderPosition(account);
							if (position instanceof AbstractTraderPosition) {
								AbstractTraderPosition aPos = (AbstractTraderPosition) position;
								if (aPos.containsFill(fill)) {
									aPos.removeAdjustment(fill);
								}
							}
						}
					} else {
						fill = new JFill(session, object);
						fill.registerFill();
					}
					session.notifyPositionUpdate(fill);
				}
			} catch (IllegalArgumentException e) {
				logger.error("Could not create fill object ", e);
			}
		}

		public void start() {
			StasFill.MESSAGE_HANDLER.addListener(this);
		}

		public void stop() {
			StasFill.MESSAGE_HANDLER.removeListener(this);
		}
		
		public StasConnection getConnection(){
			return session.getConnection();
		}
	}

	public static void registerUpdaters(JSession session) {
		JAPIUpdater updater = new FillUpdater(session);
		session.registerUpdater(updater);
	}

	/**
	 * Maps the numeric fill type from the message: 1 to NORMAL, 2 to EXTERNAL, 5 to RETAINED, and
	 * every other value, such as 0 or 3, to NORMAL.
	 */
	public static FillType convertFillType(int patsFillType) {
		switch (patsFillType) {
		case 1:
			return FillType.NORMAL;
		case 2:
			return FillType.EXTERNAL;
		case 5:
			return FillType.RETAINED;
		default:
			return FillType.NORMAL;
		}
	}

	/**
	 * Fills are equal only when both their IDs and their lot counts match, so two objects for the
	 * same fill ID with different lots are unequal.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof Fill)) {
			return false;
		}
		Fill otherFill = (Fill) other;
		return (this.fillId.equals(otherFill.getId()) && this.lots == otherFill.getLots());
	}

	@Override
	public String toString() {
		String fillId = getId();
		// Falls back to a text without the price when the price is missing, and to "Invalid Fill"
		// when there is no tradable.
		if ((tradable != null) && (price != null)) {
			return fillId + " " + lots + "@" + price.getPrice() + " on " + tradable.getFullDisplayName();
		}
		return ((tradable != null) ? (fillId + " without price on " + tradable.getFullDisplayName()) : "Invalid Fill");
	}

	public void setFillType(FillType type) {
		fillType = type;
	}

	public String getExchangeFillId() {
		return exchangeFillId;
	}

	/**
	 * A null or whitespace-only counterparty is returned as an empty string.
	 */
	public String getCounterParty() {
		return counterParty == null || counterParty.trim().length() == 0 ? "" : counterParty;
	}

	public String getExchangeRawPrice() {
		return exchangeRawPrice;
	}

	public String getExecutionID() {
		return executionID;
	}

	public int getLegNumber() {
		return legNumber;
	}

	public int getSubType() {
		return subType;
	}

	public long getSequence() {
		return sequence;
	}

	public long getOrderHistorySequence() {
		return orderHistorySeq;
	}
}

/*
 * Holds one trader account's position in one tradable and layers margin, open-exposure and P&L
 * burn-rate figures over the lot and P&L bookkeeping inherited from AbstractTraderPosition. Margin
 * comes from JORMManager when ORM calculation applies; otherwise it comes from the account's
 * rating, applied to the riskiest possible position. fetchBuyingPower stores that margin in
 * openExposure, which getOpenExposure then expresses as a percentage of the loss limit plus P&L.
 * When the account has a rating, the position listens to the session's margin manager under the
 * rating name and refreshes on each change, so dispose must run to drop that listener and release
 * the adjustments. Two nested listeners apply start-of-day position inserts, updates and deletes
 * from the session's connection, and registerUpdaters attaches them to a session.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Price;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.StartOfDayPositionAdjustment;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPosition;
import com.peltalor.util.Validator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class JTraderPosition extends AbstractTraderPosition implements PropertyChangeListener {
    
    /**
     * Stays null when the account had no rating at construction or the tradable is neither a
     * JTradable nor a RemotePrismStrategy; dispose checks for null before unregistering.
     */
    private JMarginManager marginManager = null;
    /**
     * Kept because dispose must remove the listener under the same property name it was added
     * with, even if the account's rating changes later.
     */
    private String ratingName;
    
    JTraderPosition(Tradable tradable, TraderAccount traderAccount) {
        super(tradable, traderAccount);
        // The check comes before anything calls getTraderAccount, whose override casts the account
        // to JTraderAccount.
        Validator.checkTrue(traderAccount instanceof JTraderAccount, "JTraderPosition requires a JTraderAccount"); //$NON-NLS-1$
        
        // Make sure that we release the correct propertychangelisteners
        JRating rating = getTraderAccount().getRating();
        // With no rating, no listener is registered, and fetchBuyingPower also returns early for
        // such accounts.
        if (rating != null) {
            if (tradable instanceof JTradable) {
                marginManager = ((JTradable)tradable).getSession().getRefDataManager().getRatingMgr();
            }
            else if (tradable instanceof RemotePrismStrategy) {
                marginManager = ((RemotePrismStrategy)tradable).getSession().getRefDataManager().getRatingMgr();
            }
            // Stores the rating name and registers in one step, so margin manager changes for this
            // rating reach propertyChange.
            marginManager.addPropertyChangeListener(ratingName = rating.getName(), this);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JTraderAccount getTraderAccount() {
        // The cast holds because the constructor only accepts a JTraderAccount.
        return (JTraderAccount)super.getTraderAccount();
    }
    
    /**
     * {@inheritDoc}
     */
    public ExpiryStatus getExpiryStatus() {
        // Always reports VALID, whatever the tradable or its adjustments.
        return ExpiryStatus.VALID;
    }
    
    /**
     * Returns the riskiest possible position that could stem from this particular position and the
     * argument provided by combining every single working order, to reach either the highest net
     * buy or sell position (whichever is highest)
     * 
     * @param toAdd
     *            Additional lots being worked (positive to increase buy, negative to increase sell)
     * @return The size of the riskiest possible position combining everything listed
     */
    public int getRiskiestPossiblePosition(int toAdd) {
        
        // The absolute value of this position, as a positive or negative number
        int riskiestPossiblePosition = boughtLots - soldLots;
        
        // Get workingOrders in this position
        int workingBuys = getWorkingBuys();
        // For example, 10 bought and 4 sold give a net of 6; with 3 working buys, 5 working sells
        // and toAdd of -2, the sells become 7 and the result is max(|6+3|, |6-7|) = 9.
        int workingSells = getWorkingSells();
        
        // If the trade being input is a buy, then add to the number of working buys. A sell will add
        // to the number of working sells. Positive number of workingBuys and workingSells included,
        // else add toAdd as a negative value
        if (toAdd > 0) workingBuys += toAdd;
        else workingSells -= toAdd;
        
        // The absolute value of the riskiest position is returned as a positive number
        return Math.max(Math.abs(riskiestPossiblePosition + workingBuys), Math.abs(riskiestPossiblePosition - workingSells));
    }
    
    /**
     * {@inheritDoc}
     */
    public void fetchBuyingPower() {
        // Refreshes openExposure with the current position margin, skipping the refresh when the
        // account has no rating.
        JTraderAccount account = (JTraderAccount)traderAccount;
        JRating rating = account.getRating();
        if (rating == null)
            return;
        
        // Holds an absolute margin figure; getOpenExposure converts it to a percentage when read.
        openExposure = getPositionMargin();
    }
    
    /** {@inheritDoc} */
    public double getOpenExposure() {
        // Uses the openExposure last stored and does not refresh it; call fetchBuyingPower or
        // getRawOPE first for a current value.
        double opePercent = 0;
        JTraderAccount account = getTraderAccount();
        // The loss limit is offset by current P&L, so losses shrink the denominator: a limit of
        // 10000 with P&L of -5000 and openExposure of 500 gives 500 * 100 / 5000 = 10.
        double actualLossLimit = account.getLossLimit() + account.getPnL();
        // A zero denominator leaves the result at 0 instead of dividing.
        if (actualLossLimit != 0) {
            opePercent = (openExposure * 100.0) / actualLossLimit;
        }
        
        // Adding 0.0 turns a negative zero result into positive zero.
        return opePercent + 0.0; // avoiding zero negative values.
    }
    
    /** {@inheritDoc} */
    public double getTotalMarginPaid() {
        // Recomputes the margin on every call, so it matches what fetchBuyingPower would store.
        return getPositionMargin();
    }
    
    /** {@inheritDoc} */
    public double getRawOPE() {
        // Unlike getOpenExposure, this refreshes first and returns the absolute margin rather than
        // a percentage.
        fetchBuyingPower();
        return openExposure;
    }
    
    /**
     * Converts a price in a quoted currency to cash value
     * 
     * @param price
     *            Price in quoted currency
     * @return price in cash value
     */
    protected double quotedToCash(double price) {
        // Get the quoted currency.
        JCurrency cur = ((JCommodity)tradable.getCommodity()).getJCurrency();
        // A missing currency only logs an error and returns the price unconverted.
        if (cur == null) {
            logger.error("Could not find currency '" + tradable.getCommodity().getCurrency() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            return price;
        }
        
        // The cash value is the tradable's one-point value times the price; for example, a
        // one-point value of 50 and a price of 2.5 give 125.
        return tradable.getOnePoint() * price;
    }
    
    /** {@inheritDoc} */
    public double getPLBurnRate() {
        // Burn rate is position P&L plus any ORM deposit, as a percentage of the loss limit
        // converted by the commodity's exchange rate.
        double ORMdeposit = 0;
        double positionPL = 0;
        
        double sodnlv = getTraderAccount().getLossLimit() * tradable.getCommodity().getExchangeRate();
        if (isORMCalculation()) {
            // With ORM, the margin required for the current position (no extra lots) is converted
            // by the exchange rate like the loss limit; the final argument is false here and true
            // in getPositionMargin.
            ORMdeposit = new JORMManager().getMarginRequired(tradable, getTraderAccount(), 0, null, false);
            ORMdeposit *= tradable.getCommodity().getExchangeRate();
        }
        
        // A net long ORM position uses fill P&L; every other case uses total P&L.
        if (isORMCalculation() && getBoughtLots() > getSoldLots()) {
            positionPL = getFillPL() + ORMdeposit;
        }
        else {
            positionPL = getTotalPL() + ORMdeposit;
        }
        // When the converted loss limit is zero, plBurnRate keeps its previous value. For example,
        // a limit of 20000 at rate 1.0 with total P&L of -1000 and no ORM gives -5.
        if (sodnlv != 0) {
            plBurnRate = (positionPL / sodnlv) * 100;       
        }
        return plBurnRate + 0.0; // avoiding zero negative
    }
    
    /** {@inheritDoc} */
    public double getPositionMargin() {
        // Returns 0 when ORM does not apply and the account has no rating.
        double positionMargin = 0;
        JTraderAccount jta = (JTraderAccount)traderAccount;
        if (isORMCalculation()) {
            positionMargin = new JORMManager().getMarginRequired(tradable, jta, 0, null, true);
        }
        else if (jta.getRating() != null) {
            // toAdd of 0 margins only the held position plus current working orders.
            int lotsToMargin = getRiskiestPossiblePosition(0);
            positionMargin = jta.getRating().getMargin(tradable, lotsToMargin,getTraderAccount());
        }
        
        return positionMargin + 0.0; // avoiding zero negative
    }
    
    
    /**
     * Returns whether the ORM facility is enabled and this is an ORM tradable
     * 
     * @return boolean
     */
    protected boolean isORMCalculation() {
        // The session is taken from a RemotePrismStrategy or, otherwise, from a JTradable.
        if (tradable instanceof RemotePrismStrategy) {
            // The session must come from the concrete tradable type; any tradable that is not a
            // RemotePrismStrategy is cast to JTradable.
            return JORMManager.isORMCalculation(((RemotePrismStrategy)tradable).getSession(), getTradable());
        }
        return JORMManager.isORMCalculation(((JTradable)tradable).getSession(), getTradable());
    }
    
    /** {@inheritDoc} */
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from the margin manager, registered in the constructor under the rating name,
        // recompute buying power and then announce the total position; all others go to the
        // superclass.
        if (evt.getSource() instanceof JMarginManager) {
            refreshBuyingPower();
            fireTotalPositionEvent();
        }
        else {
            super.propertyChange(evt);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void recalculatePL() {
        // Buying power is refreshed after P&L so that exposure figures reflect the new P&L.
        super.recalculatePL();
        refreshBuyingPower();
    }
    
    /**
     * Applies start-of-day position inserts and updates for one session to the matching tradable
     * positions.
     */
    private static class OpenPositionListener implements StasObjectListener<StasPosition>, JAPIUpdater {
        private JSession session;
        
        public OpenPositionListener(JSession session) {
            this.session = session;
        }
        
        /** {@inheritDoc} */
        public void newObject(StasPosition object, StasConnection connection) {
            // Messages from any connection other than the session's current one are ignored.
            if (connection != getConnection())
                return;
            
            String exchange = object.getExchange();
            // While the exchange's end of session is in progress, the message is queued on the
            // session with this listener instead of being applied now.
            if (session.isEndOfSessionStarted(exchange)) {
                session.addEndOfSessionEvent(exchange, this, object);
            }
            else {
                JRefDataManager jref = session.getRefDataManager();
                // This is the way we map SOD positions onto the tradables
                String code = object.getContractDateCode();
                // Start-of-day positions are matched to tradables by contract date code and to
                // accounts by the trader account string; an unmatched tradable or account only
                // logs an error.
                JTradable tradable = (JTradable)jref.getTradableFromCode(code);
                TraderAccount account = jref.getTraderAccount(object.getTraderAccount());
                if (tradable != null && account != null) {
                    Price price = tradable.getPriceFormat().getAPIPrice(object.getPrice());
                    
                    // Create a SOD position
                    JTraderPosition pos = (JTraderPosition)tradable.getTraderPosition(account);
                    
                    PositionAdjustment sod = pos.getStartOfDayAdjustment();
                    // An all-zero insert is dropped only when no start-of-day adjustment exists
                    // yet; an all-zero update to an existing one is still applied.
                    if (sod == null) {
                        if (object.getLongPosition() == 0 && object.getShortPosition() == 0) {
                            logger.warn("SOD position insert is ignored as long and short positions are both zero "+ code);
                            return;
                        }
                    }

                    StartOfDayPositionAdjustment adjustment = new StartOfDayPositionAdjustment(
                            tradable, account, object.getLongPosition(), object.getShortPosition(),
                            price, object.getTradeDateAndTime(), object.getTradeDate());
                    // The adjustment is added to the tradable before listeners are notified.
                    tradable.addStartOfDayPositionAdjustment(adjustment);
                    session.notifyPositionUpdate(adjustment);

                    // Sets optionsPremium from the message after the adjustment has been added and
                    // listeners notified.
                    pos.optionsPremium = object.getOptionPremium();
                }
                else {
                    logger.error("Could not map SOD (Start Of Day) Position");
                }
            }
        }
        
        /**
         * Listens to both the insert and the update handlers; stop removes the same two.
         */
        public void start() {
            StasPosition.MESSAGE_HANDLER_SOD.addListener(this);
            StasPosition.MESSAGE_HANDLER_SOD_UPD.addListener(this);
        }
        
        public void stop() {
            StasPosition.MESSAGE_HANDLER_SOD.removeListener(this);
            StasPosition.MESSAGE_HANDLER_SOD_UPD.removeListener(this);
        }
        
        public StasConnection getConnection() {
            // Read from the session on each call, so newObject compares against the session's
            // connection at the time of each message.
            return session.getConnection();
        }
    }
    
    /**
     * Handles start-of-day position deletes for one session.
     */
    private static class OpenPositionDeleteListener implements StasObjectListener<StasPosition>, JAPIUpdater {
        private JSession session;
        
        public OpenPositionDeleteListener(JSession session) {
            this.session = session;
        }
        
        public void newObject(StasPosition object, StasConnection connection) {
            // Messages from other connections are ignored, as in OpenPositionListener.
            if (connection != getConnection())
                return;
            
            JRefDataManager jref = session.getRefDataManager();
            
            // This is the way we map SOD positions onto the tradables
            String code = object.getContractDateCode();
            JTradable tradable = (JTradable)jref.getTradableFromCode(code);
            TraderAccount account = jref.getTraderAccount(object.getTraderAccount());
            if (tradable != null && account != null) {
                JTraderPosition traderPosition = (JTraderPosition)tradable.getTraderPosition(account);
                // The null check on the position applies only on the global trading path; the code
                // below calls getPositionAdjustments without it.
                if (session.isGlobalTrading() && traderPosition != null) {
                    int currentPosition = traderPosition.getBoughtLots() - traderPosition.getSoldLots();
                    // A flat net position, where bought equals sold, removes every adjustment
                    // rather than only the start-of-day one.
                    if (currentPosition == 0) {
                        // Flat position under global trading: drop every adjustment
                        ListModel adjustments = tradable.getPositionAdjustments(account);
                        // Walks from the last index down so that, if removal shrinks the model,
                        // the remaining indices stay valid; the account refreshes after each
                        // removal.
                        for (int i = adjustments.getSize() - 1; i >= 0; i--) {
                            PositionAdjustment pad = (PositionAdjustment)adjustments.getElementAt(i);
                            traderPosition.removeAdjustment(pad);
                            JTraderAccount ta = (JTraderAccount)traderPosition.getTraderAccount();
                            ta.refreshPosition(traderPosition);
                        }
                        return;
                    }
                }
                
                ListModel adjustments = tradable.getPositionAdjustments(account);
                // Removes and reports only the first start-of-day adjustment found; if none
                // exists, nothing changes.
                for (int i = 0; i < adjustments.getSize(); i++) {
                    PositionAdjustment pad = (PositionAdjustment)adjustments.getElementAt(i);
                    if (pad instanceof StartOfDayPositionAdjustment) {
                        StartOfDayPositionAdjustment sodAdj = (StartOfDayPositionAdjustment)pad;
                        tradable.removeStartOfDayPositionAdjustment(sodAdj);
                        session.notifySODPositionDelete(sodAdj);
                        return;
                    }
                }
            }
            else {
                logger.error("Could not map SOD (Start of Day) position");
            }
        }
        
        public void start() {
            StasPosition.MESSAGE_HANDLER_SOD_DEL.addListener(this);
        }
        
        public void stop() {
            StasPosition.MESSAGE_HANDLER_SOD_DEL.removeListener(this);
        }
        
        public StasConnection getConnection() {
            return session.getConnection();
        }
    }
    
    /**
     * Switches the position from one trader to another by setting the account to which further
     * fills will be added and decrementing the position for the old trader and incrementing for the
     * new.
     * 
     * @param traderAccount
     *            The new trader account to hold this position
     */
    protected void transferPositionToTraderAccount(TraderAccount traderAccount, Order order) {
        // The superclass moves the lots first; the fills are then re-pointed so that each JFill
        // reports the new account.
        super.transferPositionToTraderAccount(traderAccount, order);
        
        if (traderAccount instanceof JTraderAccount) {
            JTraderAccount jTraderAccount = (JTraderAccount) traderAccount;
            ListModel fills = order.getFills();

            int s = fills.getSize();
            for (int i = 0; i < s; i++) {
                if (fills.getElementAt(i) instanceof JFill) {
                    ((JFill) fills.getElementAt(i)).setTraderAccount(jTraderAccount);
                }
            }
        }

        // The refresh is deferred to the Swing event thread. Inside run, traderAccount is the
        // method parameter, not the field, and the first account is whatever getTraderAccount
        // returns when run executes.
        Runnable runnable = new Runnable() {
            public void run() {
                TraderAccount oldTraderAccount = JTraderPosition.this.getTraderAccount();

                if (oldTraderAccount instanceof JTraderAccount) {
                    ((JTraderAccount) oldTraderAccount).refreshPosition(JTraderPosition.this);
                }

                if (traderAccount instanceof JTraderAccount) {
                    AbstractTraderPosition newTraderPosition = (AbstractTraderPosition) order
                            .getTradable().getTraderPosition(traderAccount);
                    ((JTraderAccount) traderAccount).addPosition(newTraderPosition);
                }

                // For a strategy order, each leg's position is refreshed in both accounts, since
                // the legs hold their own positions.
                if (order.getTradable() instanceof Strategy) {
                    Strategy strategy = (Strategy) order.getTradable();
                    AbstractList<Tradable> subObjects = strategy.getSubObjects();
                    for (Tradable t : subObjects) {
                        AbstractTraderPosition traderPosition = (AbstractTraderPosition) t
                                .getTraderPosition(traderAccount);
                        AbstractTraderPosition oldTraderPosition = (AbstractTraderPosition) t
                                .getTraderPosition(oldTraderAccount);
                        ((JTraderAccount) traderAccount).refreshPosition(traderPosition);
                        ((JTraderAccount) oldTraderAccount).refreshPosition(oldTraderPosition);
                    }
                }
            }
        };

        // Refresh the traderpositions taking part in this order transfer.
        SwingUtilities.invokeLater(runnable);
    }
    
    /**
     * Registers both start-of-day listeners with the session; each listens for StasPosition
     * messages once started.
     */
    static void registerUpdaters(JSession session) {
        session.registerUpdater(new OpenPositionListener(session));
        session.registerUpdater(new OpenPositionDeleteListener(session));
    }

    /**
     * Listeners and the account link are dropped before the adjustments, and the superclass
     * dispose runs last.
     */
    @Override
    public void dispose() {
        removeAllPropertyChangeListeners();
        
        getTraderAccount().removePosition(this);
        
        if (marginManager != null) {
            // Uses the same rating name key stored by the constructor.
            marginManager.removePropertyChangeListener(ratingName, this);
        }
        
        // Copy contents of adjustments vector into new array
        List<PositionAdjustment> fillsToRemove = new ArrayList<PositionAdjustment>();
        // Adjustments are first copied to a list because removeAdjustment changes the model being
        // iterated. Expired adjustments that are ExpiryDelegates have removeExpired called before
        // removal.
        for (int i = 0; i < adjustments.getSize(); i++) {
            PositionAdjustment nextFill = (PositionAdjustment)adjustments.getElementAt(i);
            
            if (nextFill.getExpiryStatus() == ExpiryStatus.EXPIRED && nextFill instanceof ExpiryDelegate)
                ((ExpiryDelegate)nextFill).removeExpired();
            
            fillsToRemove.add(nextFill);
        }
        
        // Release fills.
        for (PositionAdjustment nextFill : fillsToRemove) {
            removeAdjustment(nextFill);
        }
        
        super.dispose();
    }

    @Override
    public String toString() {
        // Shows account, tradable display name and lots; for example, 5 bought and 2 sold end with
        // (5B,2S).
        return String.format("[%s - %s x (%sB,%sS)]", getTraderAccount().toString(), getTradable().getFullDisplayName(), getBoughtLots(), getSoldLots()); //$NON-NLS-1$
    }
}

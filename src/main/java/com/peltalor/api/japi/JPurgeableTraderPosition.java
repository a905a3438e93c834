/*
 * A trader position that mirrors its tradable's expiry status through a listener. When the
 * tradable returns from INACTIVE to VALID, or a start-of-day adjustment arrives, a
 * StartOfSessionUpdater runs under the account's position map lock. It sorts adjustments into kept
 * and removed, purges expired ones, and resets the trade date to the latest kept date. If the
 * position is flat it purges the position, then refreshes it in the trader account.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.common.StartOfDayPositionAdjustment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A trader position that follows the expiry status of its tradable and
 * drops expired or superseded adjustments at the start of a session.
 */
public class JPurgeableTraderPosition extends JTraderPosition
    implements ExpiryDelegate {

  private Date currentTradeDate;
  private TradableStatusListener tradableStatusListener = new TradableStatusListener();
  private ExpiryStatus expiryStatus = ExpiryStatus.VALID;
  public ExpiryDelegate.Zombie zombie;

  /**
   * Constructs a position and starts listening to the tradable's expiry status.
   *
   * @param tradable
   * @param traderAccount
   */
  JPurgeableTraderPosition( Tradable tradable, JTraderAccount traderAccount ) {
    super(tradable, traderAccount);
    // The listener is removed only in dispose, which removeExpired also reaches.
    tradable.addPropertyChangeListener("ExpiryStatus", tradableStatusListener);
  }

  public void dispose() {
    currentTradeDate = null;
    tradable.removePropertyChangeListener("ExpiryStatus", tradableStatusListener);
    super.dispose();
  }

  public void removeExpired() {
    dispose();
  }

  public ExpiryStatus getExpiryStatus() {
    return expiryStatus;
  }

  /**
   * Fires only on an actual change.
   */
  public void setExpiryStatus(ExpiryStatus s) {
    ExpiryStatus old = expiryStatus;
    expiryStatus = s;
    if (old != s) {
      firePropertyChange("ExpiryStatus", old, expiryStatus);
    }
  }

  public void setZombie(ExpiryDelegate.Zombie z) {
    zombie = z;
  }

  public Date getCurrentTradeDate() {
    return currentTradeDate;
  }

  /**
   * Adds a single fill to the position, updates the trade date if necessary.
   *
   * @see JTraderPosition#addFill(com.peltalor.api.Fill)
   */
  @Override
  public void addFill( Fill fill ) {
    updateTradeDate(fill.getTradeDate());
    super.addFill(fill);
  }

  /**
   * Sets the start of day position adjustment, updates the trade date and
   * removes the adjustments it supersedes.
   *
   * @see JTraderPosition#setStartOfDayAdjustment(com.peltalor.api.common.StartOfDayPositionAdjustment)
   */
  @Override
  public void setStartOfDayAdjustment(StartOfDayPositionAdjustment adjustment) {
    // The trade date is updated before the adjustment is stored, and the start-of-session pass
    // runs afterwards so it compares against the new adjustment's timestamp.
    updateTradeDate(adjustment.getTradeDate());
    super.setStartOfDayAdjustment(adjustment);
    new StartOfSessionUpdater().updatePosition();
  }

  @Override
  public void removeAdjustment(PositionAdjustment adjustment) {
      super.removeAdjustment(adjustment);
  }

  private boolean shouldCacheSodAdjustment(StartOfDayPositionAdjustment adjustment) {
    return getExpiryStatus() == ExpiryStatus.INACTIVE || isAfterCurrentTradeDate(adjustment);
  }

  private boolean isAfterCurrentTradeDate(StartOfDayPositionAdjustment adjustment) {
    return currentTradeDate != null && adjustment.getTradeDate().after(currentTradeDate);
  }

  /**
   * Keeps the earliest date seen and ignores null. With the current date at day 5, a fill on day 3
   * sets it to day 3, while a fill on day 7 leaves day 5.
   */
  private void updateTradeDate(Date tradeDate) {
    if (tradeDate == null) {
      return;
    }
    if (currentTradeDate != null) {
      if (tradeDate.after(currentTradeDate)) {
        return;
      }
    }
    currentTradeDate = tradeDate;
  }


  private class TradableStatusListener implements PropertyChangeListener {

    /**
     * EXPIRED, PURGED and INACTIVE are copied onto the position, and PURGED also disposes it.
     * VALID acts only when coming from INACTIVE, where it also reruns the start-of-session pass;
     * other transitions are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      if (!"ExpiryStatus".equals(evt.getPropertyName())) {
        return;
      }
      ExpiryStatus newStatus = (ExpiryStatus)evt.getNewValue();
      ExpiryStatus oldStatus = (ExpiryStatus)evt.getOldValue();
      if (newStatus == ExpiryStatus.EXPIRED) {
        setExpiryStatus(ExpiryStatus.EXPIRED);
      } else if (newStatus == ExpiryStatus.PURGED) {
        setExpiryStatus(ExpiryStatus.PURGED);
        removeExpired();
      } else if (newStatus == ExpiryStatus.INACTIVE) {
        setExpiryStatus(ExpiryStatus.INACTIVE);
      } else if (oldStatus == ExpiryStatus.INACTIVE && newStatus == ExpiryStatus.VALID) {
        setExpiryStatus(ExpiryStatus.VALID);
        new StartOfSessionUpdater().updatePosition();
      }
    }

  }

  /**
   * A new instance is needed for each run because both lists accumulate and are never cleared.
   */
  private class StartOfSessionUpdater {

    private List<PositionAdjustment> adjustmentsToRemove =
      new ArrayList<PositionAdjustment>(adjustments.getSize());
    private List<PositionAdjustment> adjustmentsToKeep =
      new ArrayList<PositionAdjustment>(adjustments.getSize());
    private StartOfDayPositionAdjustment cachedSOD = null;

    public void updatePosition() {
      // The whole pass holds the account's position map lock, so other code that locks the map
      // never sees a half-updated position.
      synchronized(getTraderAccount().getPositionMap()) {
        findAdjustmentsToKeepAndToRemove();
        removeAdjustments();
        rolloverTradeDate();
        removePositionIfFlattened();
        refreshTraderAccount();
      }
    }

    private void findAdjustmentsToKeepAndToRemove() {
      for (int i = 0; i < adjustments.getSize(); i++) {
        PositionAdjustment nextFill = (PositionAdjustment)adjustments.get(i);
        if (shouldRemoveAdjustment(nextFill)) {
          adjustmentsToRemove.add(nextFill);
        } else {
          adjustmentsToKeep.add(nextFill);
        }
      }
    }

    /**
     * Expired or purged adjustments are always removed. Otherwise retained fills are removed, as
     * is anything timestamped before the start-of-day adjustment. With the start-of-day adjustment
     * at time T, a fill at T-1 is removed and one at T is kept.
     */
    private boolean shouldRemoveAdjustment(PositionAdjustment adjustment) {
      if (adjustment.getExpiryStatus() != ExpiryStatus.EXPIRED &&
          adjustment.getExpiryStatus() != ExpiryStatus.PURGED) {
        if (adjustment instanceof Fill) {
          JFill f = (JFill)adjustment;
          if (f.getFillType() == FillType.RETAINED) {
            return true;
          }
        }
        StartOfDayPositionAdjustment sodPositionAdjustment = getStartOfDayAdjustment();
        if (sodPositionAdjustment != null) {
          if (adjustment.getTimestamp().compareTo(sodPositionAdjustment.getTimestamp()) < 0) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    private void removeAdjustments() {
      for (PositionAdjustment adjustment : adjustmentsToRemove) {
        // Expired delegates are first told to remove themselves. When the tradable is a JTradable,
        // they are also marked PURGED and reported to the session. Every adjustment on the remove
        // list is then dropped from the position, expired or not.
        if (adjustment.getExpiryStatus() == ExpiryStatus.EXPIRED &&
            adjustment instanceof ExpiryDelegate) {
          ((ExpiryDelegate)adjustment).removeExpired();
          if (tradable instanceof JTradable) {
            ((ExpiryDelegate)adjustment).setExpiryStatus(ExpiryStatus.PURGED);
            ((JTradable)tradable).getSession().updateExpiryStatusOwner((ExpiryDelegate)adjustment);
          }
        }
        removeAdjustment(adjustment);
      }
    }

    /**
     * Chooses the latest non-null trade date among kept adjustments: kept dates of day 2 and day 4
     * give day 4. With nothing kept, the date becomes null.
     */
    private void rolloverTradeDate() {
      Date nextTradeDate = null;
      for (PositionAdjustment adjustment : adjustmentsToKeep) {
        Date tradeDate = adjustment.getTradeDate();
        if (nextTradeDate == null ||
            (tradeDate != null && tradeDate.after(nextTradeDate))) {
          nextTradeDate = tradeDate;
        }
      }
      currentTradeDate = nextTradeDate;
    }

    private void removePositionIfFlattened() {
      // Purges when nothing is kept and no buys or sells are working; removeExpired then disposes
      // the listener.
      if (adjustmentsToKeep.isEmpty() && getWorkingBuys() <= 0 && getWorkingSells() <= 0) {
        setExpiryStatus(ExpiryStatus.PURGED);
        removeExpired();
      }
    }

    private void refreshTraderAccount() {
      getTraderAccount().refreshPosition(JPurgeableTraderPosition.this);
    }

  }


}

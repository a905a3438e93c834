/*
 * A daily prompt tradable built from a STAS contract date. On construction it parses the maturity
 * date and registers with its commodity and delivery month. Rolling contract types carry an
 * "exchange/commodity/date" key that is resolved lazily to another prompt. Linking copies that
 * prompt's maturity and last trade dates and moves this prompt into its delivery month. Removing
 * an expired prompt deregisters it on the Swing event thread.
 */
package com.peltalor.api.japi;

import com.peltalor.api.DailyPrompts;
import com.peltalor.api.Tradable;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class JPrompt extends JTradable implements DailyPrompts {

  private static final Logger logger = Logger.getLogger(JPrompt.class);
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own parser.
   */
  private static ThreadLocal<SimpleDateFormat> maturityDateFormat =
    new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected synchronized SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMdd");
    }
  };

  private String linkedPromptKey;
  private Date deliveryDate;
  private JPrompt linkedPrompt;
  private int subType = 0;
  private boolean isFuture;

  private JPrompt(JExchange exchange, JCommodity commodity,
                  STASContractDate contract) {
    super(exchange, commodity, contract);
    Externals e = contract.getExternals();
    isFuture = isFuturePrompt(contract);
    // Contract types "Fr" and "R" are rolling: they get subtype 1 and a lookup key for their
    // linked prompt.
    if (isRollingPrompt(contract)) {
        subType = 1;
        linkedPromptKey = contract.getLinkExchange() + "/" +
          contract.getLinkCommodity() + "/" +
          contract.getLinkContractDate();
    }
    String maturityDate = e.getMaturity();
    try {
      // If parsing fails, the exception is swallowed: deliveryDate stays null and expiryDate keeps
      // its prior value.
      expiryDate = deliveryDate = maturityDateFormat.get().parse(maturityDate);
    }
    catch (ParseException pe) { /* ignore */ }
    // Called last because it adds this prompt to saraCommodity and month, which must already be
    // set.
    register();
  }

  private boolean isRollingPrompt(STASContractDate contract) {
    String contractType = contract.getExternals().getContractType();
    return contractType.equals("Fr") ||
           contractType.equals("R");
  }

  private boolean isFuturePrompt(STASContractDate contract) {
    return contract.getExternals().isFuturExternal();
  }

  @Override
  protected void register() {
    super.register();
    saraCommodity.addPrompt(this);
    month.addPrompt(this);
  }

  @Override
  protected void deregister() {
    super.deregister();
    saraCommodity.removePrompt(this);
    month.removePrompt(this);
  }

  @Override
  public com.peltalor.api.Tradable.Type getType() {
    return Type.DAILY_PROMPTS;
  }

  public int getSubtype() {
    return subType;
  }

  public String getTypeDescription() {
    return "PROMPT";
  }

  public boolean isCompound() {
    return false;
  }

  public int getSubObjectCount() {
    return 0;
  }

  public boolean isFuture() {
    return isFuture;
  }

  public AbstractList<Tradable> getSubObjects() {
    return null;
  }

  static JPrompt create(JExchange exchange, JCommodity commodity,
                        STASContractDate object) {
    return new JPrompt(exchange, commodity, object);
  }

  @Override
  protected void link() {
    // startLinking and finishLinking bracket the work, and finishLinking runs in finally so it
    // also runs if lookup or cast throws.
    if (!isLinked()) {
      startLinking();
      try {
        if (linkedPromptKey != null || linkedPrompt != null) {
          JPrompt link = (JPrompt) getLinkedPrompt();
          if (link != null) {
            expiryDate = link.getMaturityDate();
            lastTradeDate = link.getLastTradeDate();
            // The prompt is removed from its old month before being added to the linked prompt's
            // month, so it sits in only one of them.
            JDeliveryMonth old = month;
            month = (JDeliveryMonth) link.getDeliveryMonth();
            old.removePrompt(this);
            month.addPrompt(this);
          }
        }
      } finally {
        finishLinking();
      }
    }
  }

  public DailyPrompts getLinkedPrompt() {
    // The key is cleared only after it resolves to a JPrompt; while unresolved it stays, and each
    // call retries the lookup.
    if (linkedPrompt == null && linkedPromptKey != null) {
      Tradable tradable = exchange.getSession().getRefDataManager().getTradableFromCode(linkedPromptKey);
      if (tradable != null && tradable instanceof JPrompt) {
        linkedPrompt = (JPrompt)tradable;
        linkedPromptKey = null;
      }
    }
    return linkedPrompt;
  }

  private Date getMaturityDate() {
    return deliveryDate;
  }

  /**
   * Equivalent means the same object, or one prompt links directly to the other; chains of links
   * are not followed.
   */
  public boolean equivalentTo(DailyPrompts dailyPrompts) {
    if (dailyPrompts == this) {
      return true;
    }
    if (dailyPrompts instanceof JPrompt) {
      JPrompt other = (JPrompt)dailyPrompts;
      return other.getLinkedPrompt() == this ||
        this.getLinkedPrompt() == other;
    }
    return false;
  }

  @Override
  protected String getContractTypeSpecificName() {
    return getDate();
  }

  @Override
  public void removeExpired() {
    super.removeExpired();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        deregister();
      }
    });
  }

  @Override
  public String toString() {
    return getShortDisplayName();
  }
}

/*
 * Represents a cash contract of a commodity on an exchange, and is created only through create.
 * The constructor registers it with the base class and adds it to the commodity's cash list. On
 * expiry the base clean-up runs at once, and deregistration is deferred to the Swing event thread.
 * It is never compound.
 */
package com.peltalor.api.japi;

import com.peltalor.api.CashTradable;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.NameGenerator;
import com.peltalor.stas.STASContractDate;

import java.util.AbstractList;

import javax.swing.SwingUtilities;

final class JCash extends JTradable implements CashTradable {

  private JCash(JExchange exchange, JCommodity commodity, STASContractDate contract) {
    super(exchange, commodity, contract);
    register();
  }
  
  @Override
  protected void register() {
    super.register();
    this.saraCommodity.addCash(this);
  }

  @Override
  protected void deregister() {
    super.deregister();
    this.saraCommodity.removeCash(this);
  }

  /**
   * Cash contracts are named by their date alone, with no type label.
   */
  @Override
  protected String getContractTypeSpecificName() {
    return this.getDate();
  }

  @Override
  public Tradable.Type getType() {
    return Tradable.Type.CASH;
  }

  /**
   * The description comes from the shared NameGenerator using the exchange's session, not from a
   * resource bundle.
   */
  public String getTypeDescription() {
    return NameGenerator.getInstance().getTypeDescription(exchange.getSession(), this);
  }

  @Override
  public int getSubtype() {
    return 0;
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

  static JCash create(JExchange exchange, JCommodity commodity, STASContractDate data) {
    return new JCash(exchange, commodity, data);
  }

  /**
   * Deregistration runs later on the event thread, so until then the commodity still holds this
   * cash contract.
   */
  @Override
  public void removeExpired() {
    super.removeExpired();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JCash.this.deregister();
      }
    });
  }
}

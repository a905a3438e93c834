/*
 * Represents a CFD contract of a commodity on an exchange, and is created only through create. The
 * constructor registers the instance with the base class and adds it to the commodity's CFD list.
 * On expiry the base clean-up runs at once, while deregistration is posted to the Swing event
 * thread. Type text and name use the shared resource bundle, and the contract has no sub-objects.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Tradable;
import com.peltalor.stas.STASContractDate;

import java.util.AbstractList;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class JCFD extends JTradable {

  private static final Logger logger = Logger.getLogger(JCFD.class);

  protected static  ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.api.common.api_common_resources");

  private JCFD(JExchange exchange, JCommodity commodity, STASContractDate contract) {
    super(exchange, commodity, contract);
    register();
  }
  
  @Override
  protected void register() {
    super.register();
    this.saraCommodity.addCFD(this);
  }

  @Override
  protected void deregister() {
    super.deregister();
    this.saraCommodity.removeCFD(this);
  }

  @Override
  public Tradable.Type getType() {
    return Tradable.Type.CFD;
  }
  
  @Override
  public int getSubtype() {
    return 0;
  }

  public String getTypeDescription() {
    return bundle.getString("CFD");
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

  /**
   * The base name, then a space, then the localized CFD label from the bundle.
   */
  @Override
  protected String getContractTypeSpecificName() {
    return getName() + " " + bundle.getString("CFD");
  }

  static JTradable create(JExchange ex, JCommodity commodity, STASContractDate object) {
    return new JCFD(ex, commodity, object);
  }

  /**
   * Deregistration is posted with invokeLater, so the commodity still lists this CFD until the
   * event thread runs it.
   */
  @Override
  public void removeExpired() {
    super.removeExpired();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JCFD.this.deregister();
      }
    });
  }  
}

/*
 * Holds the basis-trade strings (ISIN, cash price, methodology, reference number) on top of the
 * general order info. They are read from the STAS order record when the object is built and are
 * then exposed through read-only getters.
 */
package com.peltalor.api.japi;

import com.peltalor.stas.StasOrderInfo;

public class JBasisOrderInfo extends JOrderInfo {
  private String isinCode;
  private String cashPrice;
  private String methodology;
  private String refNo;

  /**
   * Each value is read once here, and there are no setters, so later changes to the STAS record do
   * not reach this object.
   */
  public JBasisOrderInfo(JSession session, StasOrderInfo object) {
    super(session, object);
    this.isinCode = object.getBasisISIN();
    this.cashPrice = object.getBasisCashPrice();
    this.methodology = object.getBasisMethodology();
    this.refNo = object.getBasisReferenceNo();
  }
  
  public String getCashPrice() {
    return this.cashPrice;
  }
  
  public String getIsinCode() {
    return this.isinCode;
  }
  
  public String getMethodology() {
    return this.methodology;
  }

  public String getRefNo() {
    return this.refNo;
  }
}

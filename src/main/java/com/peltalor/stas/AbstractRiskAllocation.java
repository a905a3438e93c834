/*
 * Base for allocation requests that hold user, order id and trader account fields plus a group of
 * per-leg sub-messages.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRiskAllocation extends AbstractStasObject {
  public AbstractRiskAllocation(String id) {
    super(id);
  }

  public String getUser(){
    return getValue("Usr");
  }
  
  public void setUser(String user){
    setValue("Usr", user);
  }

  public String getOrderId(){
    return getValue("OID");
  }

  public void setOrderId(String orderId){
    setValue("OID", orderId);
  }

  public String getTraderAccount(){
    return getValue("TA");
  }

  public void setTraderAccount(String traderAccount){
    setValue("TA",traderAccount);
  }

  public List<LegAllocation> getLegAllocations(){
    // Each sub-message is wrapped in a new LegAllocation, so edits to the returned list are not
    // stored back.
    List<SubMessage>  group = getSubMessages();

    List<LegAllocation> result = new ArrayList<LegAllocation>();

    for(SubMessage sub:group) {
      result.add(new LegAllocation(sub.getMessage()));
    }

    return result;
  }

  public void setLegAllocations(List<LegAllocation> legAllocations){
    // Each leg is added under code 401; nothing here removes legs added earlier.
    for(LegAllocation leg:legAllocations) {
      addSubObject(leg,401);
    }
  }
}

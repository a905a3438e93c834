/*
 * Request object for type code 3308 that reads and writes the order id and user name as the OID
 * and Usr fields.
 */
package com.peltalor.stas;

import org.apache.log4j.Logger;

public class APIDeactivateOrder extends AbstractStasObject {
  /**
   * The handler is created with the same 3308 code the constructor passes up.
   */
  public static MessageHandler<APIDeactivateOrder> MESSAGE_HANDLER = new DefaultMessageHandler<APIDeactivateOrder>(
      APIDeactivateOrder.class, "OID","3308");

  private static final Logger logger = Logger.getLogger(APIDeactivateOrder.class);

  public APIDeactivateOrder() {
    super("3308");
  }

  public String getOrderId() {
    return getValue("OID");
  }

  public void setOrderId(String oid) {
    setValue("OID", oid);
  }

  public String getUserName() {
    return getValue("Usr");
  }

  public void setUserName(String user) {
    setValue("Usr", user);
  }
}

/*
 * Request object for type code 3307; its shared static handler is built with the OID field name
 * and the same code the constructor passes up.
 */
package com.peltalor.stas;

import org.apache.log4j.Logger;

/**
 * Message to activate Orders from API
 */
public class APIActivateOrder extends AbstractStasOrderObject {
  @SuppressWarnings("unused")
  private static final Logger logger = Logger.getLogger(APIActivateOrder.class);

  public static MessageHandler<APIActivateOrder> MESSAGE_HANDLER = new DefaultMessageHandler<APIActivateOrder>(
      APIActivateOrder.class, "OID", "3307");

  public APIActivateOrder() {
    super("3307");
  }
}

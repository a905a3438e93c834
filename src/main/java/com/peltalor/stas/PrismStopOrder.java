/*
 * Prism object with message id 4001 whose only value is the order id under OID, mapped by a
 * handler that shares that id.
 */
package com.peltalor.stas;

public class PrismStopOrder extends AbstractPrismStasObject {
    public static final MessageHandler<PrismStopOrder> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismStopOrder.class, null, "4001");

    public PrismStopOrder() {
        super("4001");
    }

    public String getOrderId() {
        return getValue("OID");
    }

    public void setOrderId(String orderId) {
        setValue("OID", orderId);
    }
}

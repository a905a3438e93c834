package com.peltalor.stas;

/**
 * A StartPrism message is sent to a TradingServer when a user invokes an drag-n-drop trade in Prism.
 *
 */
public class StartPrismOrder extends AbstractStasObject
{
    /**
     * Uses code "4002". It carries the user and the Risk Pool order id for the drag-and-drop
     * trade. The constructor must use the same code.
     */
    public static final MessageHandler<StartPrismOrder> MESSAGE_HANDLER =
            new DefaultMessageHandler<StartPrismOrder>(StartPrismOrder.class, null, "4002");

    public StartPrismOrder()
    {
        super("4002");
    }

    public String getUser()
    {
        return getValue("Usr");
    }

    public void setUser(String user)
    {
        setValue("Usr", user);
    }

    public String getOrderId()
    {
        return getValue("OID");
    }

    public void setOrderId(String orderId)
    {
        setValue("OID", orderId);
    }
}

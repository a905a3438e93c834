/*
 * Order cancel message with id 3303; setMandatoryField sets only the OID and Usr keys needed to
 * name the order and user.
 */
package com.peltalor.stas;

public class ApiCancelOrder extends AbstractStasOrderObject
{
    public static final MessageHandler<ApiCancelOrder> MESSAGE_HANDLER = new DefaultMessageHandler<ApiCancelOrder>(ApiCancelOrder.class, "OID", "3303");

    public ApiCancelOrder()
    {
        super("3303");
    }

    public void setMandatoryField(String orderId, String user)
    {
        setValue("OID", orderId);
        setValue("Usr", user);
    }
}

/*
 * New-order variant with message id 3309 that adds an InAc yes/no flag. Its handler is an
 * OrderMessageHandler, so incoming messages are routed by their OID value.
 */
package com.peltalor.stas;

import org.apache.log4j.Logger;

public class ApiNewExtendedOrder extends ApiNewOrder
{
    private final static Logger logger = Logger.getLogger(ApiNewExtendedOrder.class);

    public static final MessageHandler<ApiNewExtendedOrder> MESSAGE_HANDLER = new AbstractStasOrderObject.OrderMessageHandler<ApiNewExtendedOrder>("3309", ApiNewExtendedOrder.class);

    public ApiNewExtendedOrder()
    {
        super("3309");
    }

    public boolean getInactive()
    {
        return getYesNoValue("InAc");
    }

    public void setInactive(boolean onOff)
    {
        setYesNoValue("InAc", onOff);
    }

}

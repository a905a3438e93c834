package com.peltalor.stas;

/**
 * This message is sent from the Trader Workstation to the GUIServer to affect a send of an order
 * from a Risk Pool to a particular user account.
 *
 */
public class RiskAllocationApproved extends AbstractStasObject
{
    /**
     * The handler and the no-argument constructor must carry the same message code "4005", or
     * incoming messages will not map to this class.
     */
    public static final MessageHandler<RiskAllocationApproved> MESSAGE_HANDLER =
            new DefaultMessageHandler<RiskAllocationApproved>(RiskAllocationApproved.class, null, "4005");


    public RiskAllocationApproved()
    {
        super("4005");
    }

    /**
     * The Risk Pool order id which is to be sent to a particular account
     *
     * @return Risk Pool OID
     */
    public String getOrderId()
    {
        return getValue("OID");
    }

    public void setOrderId(String id)
    {
        setValue("OID", id);
    }
}

/*
 * Message object with type code 4006 that carries a single Risk Pool order id in its OID field,
 * with a DefaultMessageHandler bound to this class and that code.
 */
package com.peltalor.stas;

public class RiskAllocationRejected extends AbstractStasObject {
    public static final MessageHandler<RiskAllocationRejected> MESSAGE_HANDLER =
            new DefaultMessageHandler<RiskAllocationRejected>(RiskAllocationRejected.class, null, "4006");


    public RiskAllocationRejected()
    {
        super("4006");
    }

    /**
     * The Risk Pool order id
     *
     * @return Risk Pool OID
     */
    public String getOrderId()
    {
        return getValue("OID");
    }

    /**
     * Writes the same OID key that getOrderId reads, so a value set here comes back unchanged from
     * the getter.
     */
    public void setOrderId(String id)
    {
        setValue("OID", id);
    }
}

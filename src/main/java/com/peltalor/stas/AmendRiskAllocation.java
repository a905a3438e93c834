/*
 * Risk-allocation amendment message with id 4004, whose handler is given the class, null and that
 * id.
 */
package com.peltalor.stas;

public class AmendRiskAllocation extends AbstractRiskAllocation
{

    public static final MessageHandler<AmendRiskAllocation> MESSAGE_HANDLER = new DefaultMessageHandler<AmendRiskAllocation>(AmendRiskAllocation.class, null, "4004");

    public AmendRiskAllocation()
    {
        super("4004");
    }
}

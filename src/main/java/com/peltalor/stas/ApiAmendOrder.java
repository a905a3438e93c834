/*
 * Order amendment message with id 3302, whose handler gets "OID" as its second argument. Besides
 * the inherited order fields, it adds raw prices, parent, execution and client ids, leg prices for
 * ICS and an audit YDSP. The setMandatoryField overloads fill the identifying keys in one call.
 */
package com.peltalor.stas;

import com.peltalor.api.Apim;

public class ApiAmendOrder extends AbstractStasOrderObject
{
    public static final MessageHandler<ApiAmendOrder> MESSAGE_HANDLER = new DefaultMessageHandler<ApiAmendOrder>(ApiAmendOrder.class, "OID", "3302");

    public ApiAmendOrder()
    {
        super("3302");
    }

    public void setMandatoryField(String orderId, String exchangeOrderId, String user, String traderAccount)
    {
        setValue("OID", orderId);
        setValue("EID", exchangeOrderId);
        setValue("Usr", user);
        setValue("TA", traderAccount);
    }

    /**
     * Writes the same four keys as the shorter overload plus sLoc and APIM. A null apim falls back
     * to Apim.MANUAL's code, so this overload always writes APIM.
     */
    public void setMandatoryField(String orderId, String exchangeOrderId, String user, String traderAccount, String senderLocationID, Apim apim)
    {
        setValue("OID", orderId);
        setValue("EID", exchangeOrderId);
        setValue("Usr", user);
        setValue("TA", traderAccount);
        setValue("sLoc", senderLocationID);
        if (apim != null)
        {
            // APIM holds the enum code as text. isAutomatic is true here only if that text is
            // exactly "A".
            setValue("APIM", String.valueOf(apim.getCode()));
        }
        else
        {
            setValue("APIM", String.valueOf(Apim.MANUAL.getCode()));
        }
    }

    @Override
    public void setSenderLocationID(String senderLocationID)
    {
        setValue("sLoc", senderLocationID);
    }

    public void setRawPrice(String rawPrice)
    {
        setValue("rPr", rawPrice);
    }

    public void setRawPrice2(String rawPrice)
    {
        setValue("rPr2", rawPrice);
    }

    public void setParentOrderID(String parentID)
    {
        setValue("POD", parentID);
    }

    public void setIcsNearLegPrice(String price)
    {
        setValue("INLg", price);
    }

    public void setIcsFarLegPrice(String price)
    {
        setValue("IFLg", price);
    }

    public void setYdspAudit(String price)
    {
        // Writes YDSP, the same key as setCurrentState, so whichever runs later wins.
        setValue("YDSP", price);
    }

    @Override
    public void setBigReference(String bigReference)
    {
        setValue("BgRf", bigReference);
    }

    public void setExecutionID(String executionID)
    {
        setValue("XcnId", executionID);
    }

    public void setClientID(String clientID)
    {
        setValue("CID", clientID);
    }
}

/*
 * Order messages are built on top of a keyed field store. Each getter and setter maps a typed
 * property onto a short key through the inherited getValue/setValue family, so a property is just
 * a named key. Subclasses pass their message id to the constructor and then fill in fields. send
 * stamps a CTX time before handing the message to the inherited send. The nested
 * OrderMessageHandler routes incoming messages by their OID value to a configured class. Several
 * keys are written by more than one method (APUr, APIM, RAN, MiCS, MxCS, PfLv, YDSP), so the last
 * call to touch a key decides its value.
 */
package com.peltalor.stas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public abstract class AbstractStasOrderObject extends AbstractStasObject
{
    public AbstractStasOrderObject(String messageId)
    {
        // The id is handed to the inherited constructor, and each concrete order type supplies its
        // own id, such as 3302 or 3303.
        super(messageId);
    }

    public String getOrderId()
    {
        // OID is also the key OrderMessageHandler.getDestinationId reads from incoming messages,
        // so it ties replies to this order.
        return getValue("OID");
    }

    public void setOrderId(String oid)
    {
        setValue("OID", oid);
    }

    public void setPrice(String price)
    {
        setValue("Pr", price);
    }

    public String getPrice()
    {
        return getValue("Pr");
    }

    public void setPrice2(String price)
    {
        setValue("Pr2", price);
    }

    public String getPrice2()
    {
        return getValue("Pr2");
    }

    public void setTargetLots(int lots)
    {
        setIntValue("TLt", lots);
    }

    public int getTargetLots()
    {
        // A fallback of -1 lets callers tell an absent TLt apart from an explicit zero lots.
        return getIntValue("TLt", -1);
    }

    public void setOpenClose(String openClose)
    {
        setValue("OC", openClose);
    }

    public String getOpenClose()
    {
        return getValue("OC");
    }

    public void setGoodTillDate(Date d)
    {
        setDateValue("GTD", d);
    }

    public Date getGoodTillDate()
    {
        return getDateValue("GTD");
    }

    public void setSyomsPriority(int priority)
    {
        setIntValue("Pri", priority);
    }

    public int getSyomsPriority()
    {
        return getIntValue("Pri", 0);
    }

    public void setAutomatic()
    {
        // Writes the literal "A", the only APIM value for which isAutomatic returns true.
        setValue("APIM", "A");
    }

    public void setEmptyAPIUser()
    {
        // Writes an empty string rather than leaving APUr unset, so the key is present but blank.
        setValue("APUr", "");
    }

    public boolean isAutomatic()
    {
        String apim = getValue("APIM");
        // Null and empty both give false before equals is reached. Any other value than exactly
        // "A", such as a code written through setApim, also gives false.
        return apim != null && apim.length() != 0 && apim.equals("A");
    }

    /**
     * Writes the same keys as setMinClipSize, setMaxClipSize and setRandomizedIceberg. Nothing
     * here checks that min is at most max.
     */
    public void setClipSizes(int min, int max, boolean random)
    {
        setIntValue("MiCS", min);
        setIntValue("MxCS", max);
        setYesNoValue("RAN", random);
    }

    @Override
    public void send(MessageChannel socket) throws IOException
    {
        // The stamp is taken on every call and set before super.send, so it travels in the
        // outgoing message. Sending the same object twice replaces it with the newer time.
        setDateAndTimeValue("CTX", new java.util.Date());
        super.send(socket);
    }

    /**
     * PnL is stored as a double and the market fields as strings. None of these keys has a getter
     * in this class, and YDSP is the key ApiAmendOrder.setYdspAudit also writes.
     */
    public void setCurrentState(double pnl, String bid, String offer, String ltp, String ltv, String ydsp)
    {
        setDoubleValue("PnL", pnl);
        setValue("Bid", bid);
        setValue("Ofr", offer);
        setValue("LTP", ltp);
        setValue("LTV", ltv);
        setValue("YDSP", ydsp);
    }

    public void setMargin(double margin)
    {
        setDoubleValue("Mar", margin);
    }

    public double getMargin()
    {
        return getDoubleValue("Mar", 0d);
    }

    public void setOptionsPremium(double opr)
    {
        setDoubleValue("Opr", opr);
    }

    public double getOptionsPremium()
    {
        return getDoubleValue("Opr", 0d);
    }

    /**
     * The handler is generic over the order type but keeps a raw Class, so nothing ties the class
     * passed in to STASOBJECT. Each instance holds one message id and one target class, and it
     * resolves the destination of an incoming message from that message's own OID field.
     */
    protected static class OrderMessageHandler<STASOBJECT extends AbstractStasOrderObject> extends AbstractMessageHandler<STASOBJECT>
    {
        private String msgId;
        private Class clazz;

        OrderMessageHandler(String messageId, Class clazz)
        {
            msgId = messageId;
            this.clazz = clazz;
        }

        @Override
        protected Class getDestinationClass()
        {
            return clazz;
        }

        @Override
        public String getMessageId()
        {
            return msgId;
        }

        @Override
        public String getDestinationId(StasMessage message)
        {
            return message.getValue("OID");
        }
    }

    public String getReference()
    {
        return getValue("Ref");
    }

    public void setReference(String reference)
    {
        setValue("Ref", reference);
    }

    public String getExchange()
    {
        return getValue("Ex");
    }

    public void setExchange(String exchange)
    {
        setValue("Ex", exchange);
    }

    public String getCommodity()
    {
        return getValue("C");
    }

    public void setCommodity(String comm)
    {
        setValue("C", comm);
    }

    public String getContractDate()
    {
        return getValue("CD");
    }

    public void setContractDate(String cd)
    {
        setValue("CD", cd);
    }

    public String getTraderAccount()
    {
        return getValue("TA");
    }

    public void setTraderAccount(String account)
    {
        setValue("TA", account);
    }

    public void setTargetUser(String targetUser)
    {
        setValue("TUsr", targetUser);
    }

    public int getMinClipSize()
    {
        return getIntValue("MiCS", 0);
    }

    public void setRandomizedIceberg(boolean random)
    {
        setYesNoValue("RAN", random);
    }

    public boolean isRandomizedIceberg()
    {
        return getYesNoValue("RAN");
    }

    public int getMaxClipSize()
    {
        // Falls back to the min clip size, which itself falls back to 0. With only MiCS=5 set,
        // this returns 5; with neither key set, both getters return 0.
        return getIntValue("MxCS", getMinClipSize());
    }

    public void setMinClipSize(int cs)
    {
        setIntValue("MiCS", cs);
    }

    public void setMaxClipSize(int cs)
    {
        setIntValue("MxCS", cs);
    }

    public boolean hasBatchCount()
    {
        // Tests whether BtCt is present, which getBatchCount cannot show because it returns 0 both
        // for an unset key and for an explicit 0.
        return getValue("BtCt") != null;
    }

    public int getBatchCount()
    {
        return getIntValue("BtCt", 0);
    }

    public void setBatchCount(int count)
    {
        setIntValue("BtCt", count);
    }

    public String getUserName()
    {
        return getValue("Usr");
    }

    public void setUserName(String user)
    {
        setValue("Usr", user);
    }

    public String getBackOfficeID()
    {
        return getValue("BOF");
    }

    public void setBackOfficeID(String id)
    {
        setValue("BOF", id);
    }

    public String getBigReference()
    {
        return getValue("BgRf");
    }

    public void setBigReference(String bigReference)
    {
        setValue("BgRf", bigReference);
    }

    public String getBadgeNumber()
    {
        return getValue("Bdg");
    }

    public void setBadgeNumber(String no)
    {
        setValue("Bdg", no);
    }

    public String getExchangeField()
    {
        return getValue("EAc");
    }

    public void setExchangeField(String field)
    {
        setValue("EAc", field);
    }

    public String getXRef()
    {
        return getValue("XR");
    }

    public void setXRef(String value)
    {
        setValue("XR", value);
    }

    public String getAPIUser()
    {
        return getValue("APUr");
    }

    public void setAPIType(String apiType)
    {
        // Writes APUr, the same key read by getAPIUser and written by setEmptyAPIUser,
        // setAPIAlgoOrderParams and setApimUser.
        setValue("APUr", apiType);
    }

    public String getBasisCashPrice()
    {
        return getValue("CP");
    }

    public void setBasisCashPrice(String cash)
    {
        setValue("CP", cash);
    }

    public String getBasisReferenceNo()
    {
        return getValue("ReN");
    }

    public void setBasisReferenceNo(String cash)
    {
        setValue("ReN", cash);
    }

    public String getBasisISIN()
    {
        return getValue("ISI");
    }

    public void setBasisISIN(String value)
    {
        setValue("ISI", value);
    }

    public int getChildCount()
    {
        return getIntValue("CCnt", 0);
    }

    public void setChildCount(int count)
    {
        setIntValue("CCnt", count);
    }

    public void setAssociatedRFQId(String rfqId)
    {
        setValue("ERf", rfqId);
    }

    public String getAssociatedRFQId()
    {
        return getValue("ERf");
    }

    public void setBasisMethodology(String value)
    {
        setValue("Me", value);
    }

    public String getBasisMethodology()
    {
        return getValue("Me");
    }

    /**
     * Builds one entry per level whose price is non-null and whose volume is above zero. A missing
     * volume reads as -1 and is skipped. Levels are checked one by one, so array position need not
     * match level number: with L1Vo=0, L2Pr="100" and L2Vo=5, the result has one element, ("100",
     * 5).
     */
    public StasPriceAndVolume[] getProtectionLimits()
    {
        String p1 = getValue("L1Pr");
        int v1 = getIntValue("L1Vo", -1);

        String p2 = getValue("L2Pr");
        int v2 = getIntValue("L2Vo", -1);

        String p3 = getValue("L3Pr");
        int v3 = getIntValue("L3Vo", -1);

        ArrayList<StasPriceAndVolume> result = new ArrayList<StasPriceAndVolume>();

        if (p1 != null && v1 > 0)
        {
            result.add(new StasPriceAndVolume(p1, v1));
        }
        if (p2 != null && v2 > 0)
        {
            result.add(new StasPriceAndVolume(p2, v2));
        }
        if (p3 != null && v3 > 0)
        {
            result.add(new StasPriceAndVolume(p3, v3));
        }

        // The array is sized exactly to the list, so toArray fills it and returns it.
        StasPriceAndVolume[] returnVal = new StasPriceAndVolume[result.size()];

        return result.toArray(returnVal);
    }


    /**
     * Only the first three elements are written; any further ones are ignored. PfLv ends as the
     * number of levels written, 1 to 3. An empty array writes nothing, and levels beyond the
     * array's length are left as they were. A level written with volume 0 is dropped by
     * getProtectionLimits.
     */
    public void setProtectionLimits(StasPriceAndVolume[] limits)
    {
        if (limits.length > 0)
        {
            setValue("L1Pr", limits[0].getPrice());
            setIntValue("L1Vo", limits[0].getVolume());
            setIntValue("PfLv", 1);
        }
        if (limits.length > 1)
        {
            setValue("L2Pr", limits[1].getPrice());
            setIntValue("L2Vo", limits[1].getVolume());
            setIntValue("PfLv", 2);
        }
        if (limits.length > 2)
        {
            setValue("L3Pr", limits[2].getPrice());
            setIntValue("L3Vo", limits[2].getVolume());
            setIntValue("PfLv", 3);
        }
    }

    public String getProtectionStopPrice()
    {
        return getValue("StLPr");
    }

    public void setProtectionStopPrice(String price)
    {
        setValue("StLPr", price);
    }

    public int getProtectionStopType()
    {
        return getIntValue("StOT", 0);
    }

    public void setProtectionStopType(int orderType)
    {
        setIntValue("StOT", orderType);
    }

    public String getProtectionSteps1()
    {
        return getValue("StS1");
    }

    public void setProtectionSteps1(String val)
    {
        setValue("StS1", val);
    }

    public String getProfitLevel()
    {
        // Returns PfLv as text. setProtectionLimits sets it to the count of levels written.
        return getValue("PfLv");
    }

    public String getProtectionSteps2()
    {
        return getValue("StS2");
    }

    public void setProtectionSteps2(String val)
    {
        setValue("StS2", val);
    }

    public String getSYOMSAlertPrice()
    {
        return getValue("AlP");
    }

    public void setSYOMSAlertPrice(String alertPrice)
    {
        setValue("AlP", alertPrice);
    }

    public java.util.Date getCreatationDate()
    {
        // When CrDt is absent, a fresh current time is returned and not stored, so two calls can
        // give different dates.
        java.util.Date result = getDateValue("CrDt");
        if (result == null)
        {
            result = new java.util.Date();
        }
        return result;
    }

    public void setCreatationDate(java.util.Date val)
    {
        setDateValue("CrDt", val);
    }

    public java.util.Date getSyomsTriggerTime()
    {
        // The getter and the setter both pass true as the extra argument, so the two must stay in
        // step if either one changes.
        return getDateAndTimeValue("TgD", true);
    }

    public void setSyomsTriggerTime(java.util.Date time)
    {
        setDateAndTimeValue("TgD", time, true);
    }

    public void setAAUser(String user)
    {
        setValue("AUs", user);
    }

    public String getApim()
    {
        return getValue("APIM");
    }

    public String getXLinkLocalUserName()
    {
        return getValue("lUsr");
    }

    public void setXLinkLocalUserName(String xlLocalUsername)
    {
        setValue("lUsr", xlLocalUsername);
    }

    public String getXLinkLocalTraderAccount()
    {
        return getValue("lTA");
    }

    public void setXLinkLocalTraderAccount(String xlLocalTraderAccount)
    {
        setValue("lTA", xlLocalTraderAccount);
    }

    public String getXLinkLocalBackOfficeID()
    {
        return getValue("lBOF");
    }

    public void setXLinkLocalBackOfficeID(String xlLocalBOF)
    {
        setValue("lBOF", xlLocalBOF);
    }

    public String getXLinkLocalOrderID()
    {
        return getValue("lOID");
    }

    public void setXLinkLocalOrderID(String xlLocalOrderID)
    {
        setValue("lOID", xlLocalOrderID);
    }

    public String getXLinkLocalExchangeAccountCode()
    {
        return getValue("lEAc");
    }

    public void setXLinkLocalExchangeAccountCode(String xlLocalExchAccountCode)
    {
        setValue("lEAc", xlLocalExchAccountCode);
    }

    public String getSenderLocationID()
    {
        return getValue("sLoc");
    }

    public void setSenderLocationID(String senderLocationID)
    {
        setValue("sLoc", senderLocationID);
    }

    public int getHotZoneSize()
    {
        // A fallback of 0 is returned when HotZoneSize is unset. The keys HotZoneSize,
        // HideInColdZone and SuspendWhileHung are spelled in full, unlike the short keys
        // elsewhere.
        return getIntValue("HotZoneSize", 0);
    }

    public void setHotZoneSize(int hotZoneSize)
    {
        setIntValue("HotZoneSize", hotZoneSize);
    }

    public boolean isHideInColdZone()
    {
        return getYesNoValue("HideInColdZone");
    }

    public void setHideInColdZone(boolean hideInColdZone)
    {
        setYesNoValue("HideInColdZone", hideInColdZone);
    }

    public boolean isSuspendWhileHung()
    {
        return getYesNoValue("SuspendWhileHung");
    }

    public void setSuspendWhileHung(boolean suspendWhileHung)
    {
        setYesNoValue("SuspendWhileHung", suspendWhileHung);
    }

    public String getOrderType()
    {
        return getValue("OTy");
    }

    public void setOrderType(String orderType)
    {
        setValue("OTy", orderType);
    }

    public int getOrderTypeId()
    {
        // -1 marks an unset TID, unlike getOrderType, which returns the OTy string as stored.
        return getIntValue("TID", -1);
    }

    public void setOrderTypeId(int orderTypeId)
    {
        setIntValue("TID", orderTypeId);
    }

    /**
     * Sets APIM to "A" first, so isAutomatic becomes true, then sets APUr. An id of "42" gives
     * "|42", and null gives an empty APUr. Either way it replaces any APUr written earlier by
     * setAPIType or setApimUser.
     */
    public void setAPIAlgoOrderParams(String orderTypeId)
    {
        setAutomatic();
        if (orderTypeId != null)
        {
            setValue("APUr", "|" + orderTypeId);
        }
        else
        {
            setEmptyAPIUser();
        }
    }

    public void setAlgoValues(String algoValues)
    {
        setValue("Dyn", algoValues);
    }

    public String getAlgoValues()
    {
        return getValue("Dyn");
    }

    public void setClientOrderId(String clientOrderId)
    {
        setValue("ClOID", clientOrderId);
    }

    public void setTimeInForce(String timeInForce)
    {
        setValue("TIF", timeInForce);
    }

    public void setApim(String apim)
    {
        // Writes APIM as given. Only the exact value "A" makes isAutomatic true.
        setValue("APIM", apim);
    }

    public void setApimUser(String apimUser)
    {
        setValue("APUr", apimUser);
    }

	public void setNGHandler(String ngHandler)
	{
		setValue("NGH", ngHandler);
	}
}

/*
 * Builds a new-order message with id 3301 by writing tagged string values through setters
 * inherited from AbstractStasOrderObject, and reads some of them back through matching getters.
 * The two setMandatoryField overloads fill the core order fields in one synchronized call. The
 * shorter overload always writes APIM as "M". The longer one also sets sLoc and writes the Apim
 * code, falling back to Apim.MANUAL when apim is null. The static MESSAGE_HANDLER uses the same id
 * and is what ApiNewWholeSaleOrder passes to setValues when it rebuilds orders from sub-messages.
 */
package com.peltalor.stas;

import com.peltalor.api.Apim;

public class ApiNewOrder extends AbstractStasOrderObject {
    /**
     * Static and shared by every instance; its id must match the one the default constructor
     * passes to super.
     */
    public static final MessageHandler<ApiNewOrder> MESSAGE_HANDLER = new OrderMessageHandler<ApiNewOrder>("3301",
						ApiNewOrder.class);

	public ApiNewOrder() {
		super("3301");
	}

    /**
     * Lets subclasses keep this field layout under a different message id.
     */
    protected ApiNewOrder(String messageId) {
        super(messageId);
    }

    /**
     * A null user leaves Usr untouched, while every other argument is written as given. APUr is
     * fixed to "PATSGUI" here, so setApimUser only takes effect if it is called afterwards.
     */
    public synchronized void setMandatoryField(String orderId, String user, String traderAccount, String orderType,
                                               String exchange, String commodity, String contractDate, OrderSide side) {
        setValue("OID", orderId);
        if (user != null) {
            setValue("Usr", user);
        }
        setValue("TA", traderAccount);
        setValue("OTy", orderType);
        setValue("Ex", exchange);
        setValue("C", commodity);
        setValue("CD", contractDate);
        setBuySell(side);
        setValue("APUr", "PATSGUI");
        setValue("APIM", "M");
    }

    public synchronized void setMandatoryField(String orderId, String user, String traderAccount, String orderType,
                                               String exchange, String commodity, String contractDate, OrderSide side,
                                               String senderLocationID, Apim apim) {
        setValue("OID", orderId);
        if (user != null) {
            setValue("Usr", user);
        }
        setValue("TA", traderAccount);
        setValue("OTy", orderType);
        setValue("Ex", exchange);
        setValue("C", commodity);
        setValue("CD", contractDate);
        setBuySell(side);
        setValue("APUr", "PATSGUI");
        setValue("sLoc", senderLocationID);

        // A null apim still yields an APIM value, namely the code of Apim.MANUAL.
        if (apim != null) {
            setValue("APIM", String.valueOf(apim.getCode()));
        } else {
            setValue("APIM", String.valueOf(Apim.MANUAL.getCode()));
        }
    }

    public OrderSide getSide() {
        return getSideValue("BS");
    }
    
	public void setBuySell(OrderSide side) {
		setSideValue("BS", side);
    }

    public void setBatchType(int batchType) {
        setIntValue("BtTy", batchType);
    }

    public int getBatchType() {
        // Passes -1 as the fallback value to getIntValue.
        return getIntValue("BtTy", -1);
    }
	
	public void setOrderRoute(String orderRoute) {
        setValue("Rts", orderRoute);
    }
    
    public void setBatchId(String batchId) {
        setValue("BtID", batchId);
    }
    
    public String getBatchId() {
        return getValue("BtID");
    }

    @Override
    public void setSenderLocationID(String senderLocationID) {
        setValue("sLoc", senderLocationID);
    }

    public void setRawPrice(String rawPrice) {
        setValue("rPr", rawPrice);
    }

    public void setRawPrice2(String rawPrice) {
        setValue("rPr2", rawPrice);
    }

    public void setParentOrderID(String parentID) {
        setValue("POD", parentID);
    }

    public void setIcsNearLegPrice(String price) {
        setValue("INLg", price);
    }

    public void setIcsFarLegPrice(String price) {
        setValue("IFLg", price);
    }

    public void setYdspAudit(String price) {
        setValue("YDSP", price);
    }

    public void setExecutionID(String executionID) {
        setValue("XcnId", executionID);
    }

    public void setClientID(String clientID) {
        setValue("CID", clientID);
    }

    /**
     * Writes the same APUr tag that both setMandatoryField overloads overwrite, so call order
     * decides which value is kept.
     */
    @Override
    public void setApimUser(String user) {
        setValue("APUr", user);
    }

    /**
     * Unlike the ten-argument setMandatoryField, this calls getCode directly, so apim must be
     * non-null.
     */
    public void setApim(Apim apim) {
        setValue("APIM", String.valueOf(apim.getCode()));
    }
}

package com.peltalor.stas;

import com.peltalor.util.GUID;

/**
 * A commodity (contract) in the STAS database: its exchange, name, currency and tick values. New,
 * updated and deleted commodities arrive as messages 3655, 3656 and 3657, keyed by
 * "exchange/commodity".
 */
public class StasContract extends AbstractStasObject {

    /**
     * There is one handler per message id. All three map to StasContract objects.
     */
    public static final MessageHandler<StasContract> MESSAGE_HANDLER =
            new ContractMessageHandler(StasMessage.MSG_STAS_COMMODITY);
    public static final MessageHandler<StasContract> MESSAGE_HANDLER_UPD =
            new ContractMessageHandler(StasMessage.MSG_STAS_COMMODITY_UPD);
    public static final MessageHandler<StasContract> MESSAGE_HANDLER_DEL =
            new ContractMessageHandler(StasMessage.MSG_STAS_COMMODITY_DEL);

    public StasContract() {
        // Instances made by this constructor carry the new-commodity message id.
        super(StasMessage.MSG_STAS_COMMODITY);
    }

    public String getExchangeName() {
        // "Ex" and "C" are also the fields getDestinationId builds the key from.
        return getValue("Ex");
    }

    public void setExchangeName(String name) {
        setValue("Ex", name);
    }

    public String getCommodityName() {
        return getValue("C");
    }

    public void setCommodityName(String name) {
        setValue("C", name);
    }

    /**
     * @return the sub-exchange the commodity trades on, or null if it has none
     */
    public String getSubexchange() {
        // There is no setter here; the value comes only from the message.
        return getValue("SubEx");
    }

    public String getCurrency() {
        return getValue("Cur");
    }

    public void setCurrency(String currency) {
        setValue("Cur", currency);
    }

    public int getTicksPerPoint() {
        // A missing field reads as 0, so do not divide by this value unchecked.
        return getIntValue("TPP", 0);
    }

    public void setTicksPerPoint(int value) {
        setIntValue("TPP", value);
    }

    public double getTickSize() {
        // A missing field reads as 0.0.
        return getDoubleValue("TSz", 0.0);
    }

    public void setTickSize(double value) {
        setDoubleValue("TSz", value);
    }

    /**
     * @return the value of one point of price movement, in the commodity's currency
     */
    public double getValueOfOnePoint() {
        // A missing field reads as 0.0.
        return getDoubleValue("VOP", 0.0);
    }

    public void setValueOfOnePoint(double value) {
        setDoubleValue("VOP", value);
    }

    public GUID getGuid() {
        return getGuid("GUID");
    }

    public void setGuid(GUID guid) {
        setGuid("GUID", guid);
    }

    private static class ContractMessageHandler extends AbstractMessageHandler<StasContract> {

        /**
         * This handler is fixed to a single message id, either new, update or delete.
         */
        private String m_MessageID;

        public ContractMessageHandler(String messageID) {
            m_MessageID = messageID;
        }

        protected Class<StasContract> getDestinationClass() {
            return StasContract.class;
        }

        public String getMessageId() {
            return m_MessageID;
        }

        /**
         * Through string concatenation, a missing field enters the key as the text "null".
         */
        public String getDestinationId(StasMessage message) {
            // Commodity messages are keyed by "exchange/commodity", e.g. "X/WHEAT".
            return message.getValue("Ex") + "/" + message.getValue("C");
        }
    }
}

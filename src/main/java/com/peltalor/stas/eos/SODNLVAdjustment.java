/*
 * Defines the message object with id 3770, which carries exchange, trader account and loss limit,
 * plus the shared handler that SODNLVAdjustmentReceiver subscribes to.
 */
package com.peltalor.stas.eos;

import com.peltalor.stas.DefaultMessageHandler;
import com.peltalor.stas.MessageHandler;

public class SODNLVAdjustment extends AbstractEndOfSession {

    public static MessageHandler<SODNLVAdjustment> MESSAGE_HANDLER = new DefaultMessageHandler<SODNLVAdjustment>(SODNLVAdjustment.class, null, "3770");

    public SODNLVAdjustment() {
        super("3770");
    }

    public String getTraderAccount() {
        return getValue("TA");
    }

    public int getLossLimit() {
        // 0 is passed to getIntValue as the default.
        return getIntValue("LL", 0);
    }

}

/*
 * Maps message id 4620 to and from this object, whose only value is the request id; the handler
 * and the constructor use that same id.
 */
package com.peltalor.stas;

public class PrismReportsComplete extends AbstractStasObject {
    public static final MessageHandler<PrismReportsComplete> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismReportsComplete.class, null, "4620");

    public PrismReportsComplete() {
        super("4620");
    }

    public String getRequestId() {
        return getValue("RequestID");
    }

    public void setRequestId(String downloadId) {
        setValue("RequestID", downloadId);
    }
}

/*
 * Maps message id 4620 to and from this object, whose only value is the request id; the handler
 * and the constructor use that same id.
 */
package com.peltalor.stas;

public class PrismDownloadComplete extends AbstractStasObject {
    public static final MessageHandler<PrismDownloadComplete> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismDownloadComplete.class, null, "4620");

    public PrismDownloadComplete() {
        super("4620");
    }

    public String getRequestId() {
        return getValue("RequestID");
    }

    public void setRequestId(String downloadId) {
        setValue("RequestID", downloadId);
    }
}

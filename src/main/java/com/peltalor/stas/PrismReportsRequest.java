/*
 * Builds a 4326 message carrying a user and an id. The download id accessors read and write the
 * RequestID key, the same key PrismDownloadRequest calls its request id.
 */
package com.peltalor.stas;

public class PrismReportsRequest extends AbstractStasObject {
    public static final MessageHandler<PrismReportsRequest> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismReportsRequest.class, null, "4326");

    public PrismReportsRequest() {
        super("4326");
    }

    public String getUser() {
        return getValue("Usr");
    }

    public void setUser(String user) {
        setValue("Usr", user);
    }

    public String getDownloadId() {
        return getValue("RequestID");
    }

    public void setDownloadId(String downloadId) {
        setValue("RequestID", downloadId);
    }
}

/*
 * Builds a 4326 message naming a user, a request id and an admin flag; the handler and the
 * constructor share that id.
 */
package com.peltalor.stas;

public class PrismDownloadRequest extends AbstractStasObject {
    public static final MessageHandler<PrismDownloadRequest> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismDownloadRequest.class, null, "4326");

    public PrismDownloadRequest() {
        super("4326");
    }

    public String getUser() {
        return getValue("Usr");
    }

    public void setUser(String user) {
        setValue("Usr", user);
    }

    public String getRequestId() {
        return getValue("RequestID");
    }

    public void setRequestId(String downloadId) {
        setValue("RequestID", downloadId);
    }

    /**
     * The admin flag has no field of its own: it is read and written through the yes/no helpers
     * under the PrismAdmin key.
     */
    public boolean isAdminLogin() {
        return getYesNoValue("PrismAdmin");
    }

    public void setAdminLogin(boolean admin) {
        setYesNoValue("PrismAdmin", admin);
    }

}

/*
 * Message 3342 with no values of its own; its handler is built with Snt where the other default
 * handlers here pass null.
 */
package com.peltalor.stas;

public class ReportRequest extends AbstractStasObject {
    public static final MessageHandler<ReportRequest> MESSAGE_HANDLER = new DefaultMessageHandler<>(ReportRequest.class, "Snt", "3342");

    public ReportRequest() {
        super("3342");
    }
}

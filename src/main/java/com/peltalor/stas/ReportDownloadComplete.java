/*
 * Message 3621 with no values of its own, mapped by a handler that uses the same id.
 */
package com.peltalor.stas;

public class ReportDownloadComplete extends AbstractStasObject {
    public static MessageHandler<ReportDownloadComplete> MESSAGE_HANDLER = new DefaultMessageHandler<>(ReportDownloadComplete.class, null, "3621");

    public ReportDownloadComplete() {
        super("3621");
    }
}

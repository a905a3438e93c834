/*
 * Handles each ReportRequest from a client by asking the shared Download to send that client its
 * historical orders; the handler registers itself in the constructor.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.ReportRequest;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasServerSocketConnection;

public class ReportHandler implements StasObjectListener<ReportRequest> {

    private Download downloader;

    public ReportHandler(Download downloader) {
        this.downloader = downloader;

        ReportRequest.MESSAGE_HANDLER.addListener(this);
    }

    public void newObject(ReportRequest object, StasConnection connection) {
        // The cast assumes that the connection delivering a ReportRequest is a server-side socket
        // connection.
        downloader.downloadHistoricalOrders((StasServerSocketConnection)connection);
    }
}

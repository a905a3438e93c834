/*
 * Loads every record of the recorded demo PDD log into a MessageList and serves that list from a
 * DingoPriceServer on a free port. A socket client sends a client sync and must receive the six
 * logged prices in log order. A price appended to the list afterwards must then reach the client
 * without another request.
 */
package com.peltalor.api.dingo;

import static org.junit.Assert.assertEquals;

import com.peltalor.msghandler.MessageSocket;
import com.peltalor.msghandler.pricemsgs.ClientSyncMessage;
import com.peltalor.msghandler.pricemsgs.PriceTypeMessage;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.MessageList;
import com.peltalor.util.dingo.MessageLogger;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A PDD price log served by a DingoPriceServer to a PDD client that asks for the data.
 */
public class DingoPriceServerTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    /**
     * Reads the next message, which must be a price message, as instrument and trimmed price, e.g.
     * "DEMO/CRUDE/Mar27 75.00".
     */
    private static String read(MessageSocket client) throws Exception {
        PriceTypeMessage m = (PriceTypeMessage) client.readMessage();
        return m.getInstrumentDescription() + " " + m.getPrice().trim();
    }

    @Test
    public void clientSyncGetsTheLoggedPricesAndPricesAddedLaterArePushed() throws Exception {
        MessageList messages = new MessageList();
        byte[] buffer = new byte[20000];
        String first = null;
        try (InputStream log = getClass().getResourceAsStream("/com/peltalor/util/demo/demo.pdd")) {
            DingoLogHeader header;
            // Each call puts one record into the buffer and returns its header, or null at the end
            // of the log; the header's length tells how many bytes are the message.
            while ((header = MessageLogger.read(buffer, 0, log)) != null) {
                String message = new String(buffer, 0, header.getLen());
                messages.add(message);
                // The first record is kept so a changed copy of it can be appended later.
                if (first == null) {
                    first = message;
                }
            }
        }

        int port;
        // The system picks a free port, and the probe is closed before the server is given that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        DingoPriceServer server = new DingoPriceServer(messages);
        server.setPort(port);
        server.startServer();

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            MessageSocket client = new MessageSocket(socket, false, null);
            client.writeMessage(new ClientSyncMessage());

            String[] expected = { "DEMO/CRUDE/Mar27 75.00", "DEMO/CRUDE/Jun27 75.40", "DEMO/CRUDE/Sep27 75.80",
                "DEMO/BOND/Mar27 110.00", "DEMO/BOND/Jun27 110.25", "DEMO/BOND/Sep27 110.50" };
            for (String e : expected) {
                assertEquals(e, read(client));
            }

            // The first record with 75.00 replaced by 75.01, added after the sync; the client
            // reads it without asking again.
            messages.add(first.replace("75.00 ", "75.01 "));
            assertEquals("DEMO/CRUDE/Mar27 75.01", read(client));
        }
    }
}

package com.peltalor.api.dingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltalor.DemoStasLog;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.DownloadComplete;
import com.peltalor.stas.HandshakeAPI;
import com.peltalor.stas.Login;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasClientSocketConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionStateListener;
import com.peltalor.stas.StasLogConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.sessionServer.Handshaker;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.dingo.MessageList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A STAS message log replayed into a DingoStasServer and served to a STAS client that logs in.
 */
public class DingoStasServerTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static final StasConnectionStateListener NO_STATE_LISTENER = new StasConnectionStateListener() {
        public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
        }

        public void messagesReceived(int count) {
        }
    };

    @Test
    public void clientThatLogsInGetsTheLoggedMessagesAndThoseAddedLater() throws Exception {
        // The demo STAS log, played into the list the server serves.
        MessageList messages = new MessageList();
        StasLogConnection player = new StasLogConnection(messages);
        player.setLoadDirectory(DemoStasLog.dir(folder));
        while (player.hasMoreToLoad()) {
            DingoPlayItem item = player.getLogItem(Integer.MAX_VALUE);
            if (item != null) {
                item.play();
            }
        }

        DingoStasServer server = new DingoStasServer(messages);
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
            server.setPort(port);
            try {
                server.startServer();
                fail("started on a port that another socket holds");
            } catch (IOException expected) {
            }
        }
        server.startServer();

        final StasClientSocketConnection client = new StasClientSocketConnection(null, NO_STATE_LISTENER,
                Collections.singletonList(AddressAndPort.parse("socket://localhost:" + port)), false, false,
                200, 3000, 50);
        final List<String> dates = new CopyOnWriteArrayList<String>();
        final CountDownLatch downloaded = new CountDownLatch(1);
        final CountDownLatch pushed = new CountDownLatch(1);
        StasObjectListener<STASContractDate> dateListener = new StasObjectListener<STASContractDate>() {
            public void newObject(STASContractDate date, StasConnection connection) {
                if (connection == client) {
                    dates.add(date.getDestination());
                    if (date.getDestination().endsWith("Dec27")) {
                        pushed.countDown();
                    }
                }
            }
        };
        StasObjectListener<DownloadComplete> downloadListener = new StasObjectListener<DownloadComplete>() {
            public void newObject(DownloadComplete complete, StasConnection connection) {
                if (connection == client) {
                    downloaded.countDown();
                }
            }
        };
        STASContractDate.MESSAGE_HANDLER.addListener(dateListener);
        DownloadComplete.MESSAGE_HANDLER.addListener(downloadListener);
        try {
            // Reconnects until the server's listener thread has bound the port.
            client.setAutomaticReconnectingEnabled(true);
            client.start();
            assertTrue(client.sendLogin("DEMO", "secret", null, null, null, null, null, false));

            assertTrue(downloaded.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("DEMO/CRUDE/Mar27", "DEMO/CRUDE/Jun27", "DEMO/CRUDE/Sep27",
                    "DEMO/BOND/Mar27", "DEMO/BOND/Jun27", "DEMO/BOND/Sep27"), dates);

            messages.add("Msg=3658\u0001Ex=DEMO\u0001C=CRUDE\u0001CD=Dec27\u0001XD=20271217\u0001LT=20271217\u0001"
                    + "<SG=1\u0001X2=CRUDE\u0001X3=202712\u0001X1=F\u0001EG>=1\u0001");
            assertTrue(pushed.await(5, TimeUnit.SECONDS));
            assertEquals("DEMO/CRUDE/Dec27", dates.get(6));
        } finally {
            client.close();
            STASContractDate.MESSAGE_HANDLER.removeListener(dateListener);
            DownloadComplete.MESSAGE_HANDLER.removeListener(downloadListener);
            Login.MESSAGE_HANDLER.removeListener(server);
            Field handshaker = DingoStasServer.class.getDeclaredField("handshaker");
            handshaker.setAccessible(true);
            HandshakeAPI.MESSAGE_HANDLER.removeListener((Handshaker) handshaker.get(server));
        }
    }
}

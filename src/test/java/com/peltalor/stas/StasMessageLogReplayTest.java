/*
 * Sends a NewRiskAllocation and a StasExchange over a loopback socket pair to a receiving channel
 * whose MessageLogger writes into an in-memory buffer, then replays that buffer. One test reads it
 * back through StasLogFileMessageChannel and checks message order, sequence numbers, tag and log
 * time. The other appends a Logoff sent through a logging channel and feeds the lines to
 * StasMessage.restoreMessage, which accepts the received lines and rejects the sent one.
 */
package com.peltalor.stas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.LoopbackSockets;
import com.peltalor.util.dingo.MessageLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Messages logged by a STAS channel's MessageLogger and replayed by the log readers.
 */
public class StasMessageLogReplayTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    @Rule
    public final LoopbackSockets sockets = new LoopbackSockets();

    /**
     * Shared by receiveLogged and each test, so every logging channel in a test appends to the
     * same log in write order.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Sends an allocation with one leg and an exchange, received by a logging channel. */
    private void receiveLogged() throws IOException {
        NewRiskAllocation allocation = new NewRiskAllocation();
        allocation.setUser("trader1");
        LegAllocation leg = new LegAllocation(new StasMessage());
        leg.setCommodity("BOND");
        leg.setLots(4);
        allocation.setLegAllocations(Collections.singletonList(leg));
        StasExchange exchange = new StasExchange();
        exchange.setName("TEX");

        // The sender has no logger, so only the receiving side logs and both messages are tagged
        // as received.
        MessageChannel sender = new StasMessageSocketChannel(sockets.client, null);
        allocation.send(sender);
        exchange.send(sender);
        MessageChannel receiver = new StasMessageSocketChannel(sockets.server, new MessageLogger(log, "stas"));
        // Reads happen in send order, so the allocation gets sequence 0 and the exchange gets
        // sequence 1.
        receiver.read();
        receiver.read();
    }

    @Test
    public void logFileChannelReplaysReceivedMessagesInOrder() throws IOException {
        receiveLogged();

        // The snapshot is taken after both reads, so it holds exactly the two received messages.
        StasLogFileMessageChannel replay = new StasLogFileMessageChannel(new ByteArrayInputStream(log.toByteArray()));
        StasMessage first = replay.read();
        StasMessage second = replay.read();

        NewRiskAllocation allocation = (NewRiskAllocation) NewRiskAllocation.MESSAGE_HANDLER.getStasObject(first);
        assertEquals("trader1", allocation.getUser());
        assertEquals(1, allocation.getLegAllocations().size());
        assertEquals(4, allocation.getLegAllocations().get(0).getLots());
        assertEquals(0, first.logHeader.getSequence());
        assertEquals(MessageLogger.LogMessageTag.RECEIVED_MESSAGE, first.logHeader.getTag());
        assertNotNull(first.logHeader.getTimeStamp());
        // The replayed message carries its log time as the LOGGED_TIME value, equal to the
        // header's log time.
        assertEquals(first.logHeader.getLogTime(), first.getValue("LOGGED_TIME"));

        assertEquals("TEX", second.getValue("Ex"));
        assertEquals(1, second.logHeader.getSequence());
        // Null once the two logged messages are used up.
        assertNull(replay.read());
    }

    /** restoreMessage reads the lines logged as received and passes over a line logged as sent. */
    @Test
    public void restoreMessageReadsReceivedLogLinesAndSkipsASentOne() throws IOException {
        receiveLogged();
        // This sender logs into the same buffer, so the Logoff line comes third and is tagged as
        // sent.
        new Logoff("trader1").send(new StasMessageSocketChannel(sockets.client, new MessageLogger(log, "stas")));
        // ISO-8859-1 maps each byte to one character, so no logged byte is altered when the lines
        // are read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(log.toByteArray()),
                "ISO-8859-1"));

        StasMessage first = new StasMessage();
        assertTrue(first.restoreMessage(reader));
        StasMessage second = new StasMessage();
        assertTrue(second.restoreMessage(reader));
        StasMessage sent = new StasMessage();
        // A false result leaves the message empty, which the null Msg value at the end confirms.
        assertFalse(sent.restoreMessage(reader));

        assertEquals(StasMessage.MSG_NEW_RISK_ALLOCATION, first.getValue("Msg"));
        // The single leg travels as a sub-message, and its commodity is read from there.
        assertEquals("BOND", first.getSubMessages().get(0).getMessage().getValue("C"));
        assertEquals("TEX", second.getValue("Ex"));
        assertNull(sent.getValue("Msg"));
    }
}

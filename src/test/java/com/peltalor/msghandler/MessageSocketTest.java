/*
 * Connects two MessageSockets over loopback sockets, with the reader logging each frame it reads
 * into an in-memory stream. The tests check that depth and at-best price messages arrive field by
 * field, whether written by the writer or pushed as raw or compressed length-prefixed frames. An
 * unreadable frame makes readMessage return null and leaves the stream at the next frame. The log
 * is then replayed through a LogMessageSocket to the same messages.
 */
package com.peltalor.msghandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.LoopbackSockets;
import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage;
import com.peltalor.msghandler.pricemsgs.CompressedFrames;
import com.peltalor.msghandler.pricemsgs.DepthPriceMsg;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.util.dingo.MessageLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * PDD price messages written on one MessageSocket and read on its peer, and replayed from the
 * reader's message log.
 */
public class MessageSocketTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    /**
     * A fixed time to the second, compared whole after decoding.
     */
    private static final Date TIME = new GregorianCalendar(2030, Calendar.DECEMBER, 20, 9, 30, 15).getTime();

    @Rule
    public final LoopbackSockets sockets = new LoopbackSockets();

    private MessageSocket writer;
    private MessageSocket reader;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void connect() throws IOException {
        writer = new MessageSocket(sockets.client, false, null);
        // Only the reader gets a logger, so the log holds exactly what the reader read.
        reader = new MessageSocket(sockets.server, false, new MessageLogger(log, "pdd"));
    }

    private static DepthPriceMsg depth() {
        DepthPriceMsg m = new DepthPriceMsg();
        m.setExchange("TEX");
        m.setContract("BOND");
        m.setDate("DEC30");
        // Ten depth levels. The null prices come back as empty strings, as assertDepth expects.
        m.setBidDepthPrice(new String[] {"100'16", "100'15", null, null, null, null, null, null, null, "99'00"});
        m.setBidDepthVol(new int[] {5, 7, 0, 0, 0, 0, 0, 0, 0, 1});
        m.setAskDepthPrice(new String[] {"100'17", null, null, null, null, null, null, null, null, null});
        m.setAskDepthVol(new int[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        m.setBestPrice("100'165");
        m.setBestVolume(12);
        m.setTimeStamp(TIME);
        return m;
    }

    private static AtBestPriceMessage atBest() {
        AtBestPriceMessage m = new AtBestPriceMessage();
        m.setExchange("TEX");
        m.setContract("BOND");
        m.setDate("DEC30");
        m.setLastBuyer("B01");
        m.setLastSeller("S02");
        m.setBidPrice("100'16");
        m.setAskPrice("100'17");
        for (String firm : new String[] {"F1", "F22"}) {
            AtBestPriceMessage.AtBest record = new AtBestPriceMessage.AtBest();
            record.setFirm(firm);
            // Volume and type follow the firm name's length: "F1" gives 20 and 'B', and "F22"
            // gives 30 and 'S', matching the string that assertAtBest checks.
            record.setVolume(firm.length() * 10);
            record.setType(firm.length() == 2 ? 'B' : 'S');
            m.getAtBest().add(record);
        }
        return m;
    }

    private static void assertDepth(Message read) {
        DepthPriceMsg m = (DepthPriceMsg) read;
        assertEquals(56, m.getID());
        assertEquals("TEX/BOND/DEC30", m.getInstrumentDescription());
        assertArrayEquals(new String[] {"100'16", "100'15", "", "", "", "", "", "", "", "99'00"}, m.getBidDepthPrice());
        assertArrayEquals(new int[] {5, 7, 0, 0, 0, 0, 0, 0, 0, 1}, m.getBidDepthVol());
        assertEquals("100'17", m.getAskPrice(0));
        assertEquals(3, m.getAskVolume(0));
        assertEquals("100'165", m.getBestPrice());
        assertEquals(12, m.getBestVolume());
        assertEquals(TIME, m.getTimeStamp());
    }

    private static void assertAtBest(Message read) {
        AtBestPriceMessage m = (AtBestPriceMessage) read;
        assertEquals(57, m.getID());
        assertEquals("TEX/BOND/DEC30", m.getInstrumentDescription());
        assertEquals("B01", m.getLastBuyer());
        assertEquals("S02", m.getLastSeller());
        assertEquals("100'16", m.getBidPrice());
        assertEquals("100'17", m.getAskPrice());
        assertEquals("[B:20:'F1', S:30:'F22']", m.getAtBest().toString());
    }

    @Test
    public void depthPriceIsDecodedByThePeerAndKeptWhenTheNextIsRead() throws Exception {
        writer.writeMessage(depth());
        // The first message is checked only after a second one has been read, so reading on must
        // not overwrite the object already returned.
        Message first = reader.readMessage();
        DepthPriceMsg next = depth();
        next.setContract("NOTE");
        writer.writeMessage(next);

        assertEquals("TEX/NOTE/DEC30", ((DepthPriceMsg) reader.readMessage()).getInstrumentDescription());
        assertDepth(first);
    }

    /** Writes a length-prefixed frame straight onto the writer's socket. */
    private void sendFrame(byte[] body) throws IOException {
        // Writes a 2-byte big-endian length and then the body, bypassing the writer's
        // MessageSocket.
        DataOutputStream out = new DataOutputStream(sockets.client.getOutputStream());
        out.writeShort(body.length);
        out.write(body);
        out.flush();
    }

    /** The plain body of a message as a server sends it, with the id right-aligned. */
    private static byte[] plainBody(Message m) throws MsgHandlerException {
        // Skips the first two bytes that writeMessage puts in the buffer and keeps the len bytes
        // after them. The first four bytes of the body are then replaced by the id, right-aligned:
        // 56 becomes "  56".
        byte[] buffer = new byte[20000];
        int len = m.writeMessage(buffer);
        byte[] body = Arrays.copyOfRange(buffer, 2, 2 + len);
        String id = String.format("%4d", m.getID());
        System.arraycopy(id.getBytes(), 0, body, 0, 4);
        return body;
    }

    @Test
    public void compressedFrameIsDecompressedBeforeDecoding() throws Exception {
        byte[] compressed = CompressedFrames.compress(plainBody(depth()));
        // The compressed body must be under 400 bytes, so the frame really carries compressed
        // data.
        assertTrue("no compression", compressed.length < 400);

        sendFrame(compressed);

        assertDepth(reader.readMessage());
    }

    /** A frame longer than the buffer and one with an unknown id are skipped; the next one is read. */
    @Test
    public void unreadableFramesAreSkippedAndTheNextOneRead() throws Exception {
        // A length of 25000 still fits the signed 2-byte prefix, which holds up to 32767.
        byte[] oversized = new byte[25000];
        Arrays.fill(oversized, (byte) '9');
        sendFrame(oversized);
        // The first four characters, " 999", are in the same right-aligned id layout that
        // plainBody writes.
        sendFrame(" 999 unknown".getBytes());
        writer.writeMessage(atBest());

        // Each unreadable frame costs one read that returns null.
        assertNull(reader.readMessage());
        assertNull(reader.readMessage());
        assertAtBest(reader.readMessage());
    }

    @Test
    public void logOfReadMessagesReplaysThroughLogMessageSocket() throws Exception {
        writer.writeMessage(depth());
        sendFrame(CompressedFrames.compress(plainBody(atBest())));
        // Two reads put the written depth message and the injected compressed at-best message into
        // the log.
        reader.readMessage();
        reader.readMessage();

        LogMessageSocket replay = new LogMessageSocket(new ByteArrayInputStream(log.toByteArray()), null);

        Message first = replay.readMessage();
        assertDepth(first);
        // The first logged message has sequence 0 and is tagged as received.
        assertEquals(0, first.getLogHeader().getSequence());
        assertEquals(MessageLogger.LogMessageTag.RECEIVED_MESSAGE, first.getLogHeader().getTag());
        assertAtBest(replay.readMessage());
        // Once the logged messages are used up, the replay returns null.
        assertNull(replay.readMessage());
    }
}

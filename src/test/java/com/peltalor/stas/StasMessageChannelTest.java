package com.peltalor.stas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltalor.LoopbackSockets;
import com.peltalor.util.GUID;
import com.peltalor.util.dingo.MessageLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * STAS messages written through one channel and read back through another.
 */
public class StasMessageChannelTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    @Rule
    public final LoopbackSockets sockets = new LoopbackSockets();

    private static LegAllocation leg(String commodity, OrderSide side, int lots) {
        LegAllocation leg = new LegAllocation(new StasMessage());
        leg.setExchange("TEX");
        leg.setCommodity(commodity);
        leg.setContractDate("DEC30");
        leg.setSide(side);
        leg.setLots(lots);
        return leg;
    }

    @Test
    public void groupsSentOnSocketChannelAreReadByPeerChannel() throws IOException {
        NewRiskAllocation sent = new NewRiskAllocation();
        sent.setUser("trader1");
        sent.setOrderId("OID-7");
        sent.setLegAllocations(Arrays.asList(leg("BOND", OrderSide.BUY, 3), leg("NOTE", OrderSide.SELL, 5)));

        sent.send(new StasMessageSocketChannel(sockets.client, null));
        StasMessage received = new StasMessageSocketChannel(sockets.server, null).read();

        NewRiskAllocation read = (NewRiskAllocation) NewRiskAllocation.MESSAGE_HANDLER.getStasObject(received);
        assertEquals("trader1", read.getUser());
        assertEquals("OID-7", read.getOrderId());
        List<LegAllocation> legs = read.getLegAllocations();
        assertEquals(2, legs.size());
        assertEquals("BOND", legs.get(0).getCommodity());
        assertEquals(OrderSide.BUY, legs.get(0).getSide());
        assertEquals(3, legs.get(0).getLots());
        assertEquals("NOTE", legs.get(1).getCommodity());
        assertEquals(OrderSide.SELL, legs.get(1).getSide());
        assertEquals(5, legs.get(1).getLots());
    }

    @Test
    public void socketChannelOutputIsReadByNioChannel() throws IOException {
        StasExchange sent = new StasExchange();
        sent.setName("TEX");
        sent.setTicketType(StasExchange.TICKET_TYPE_LME);

        sent.send(new StasMessageSocketChannel(sockets.client, null));
        StasNioMessageChannel reader = new StasNioMessageChannel(Channels.newChannel(sockets.server.getOutputStream()),
                Channels.newChannel(sockets.server.getInputStream()), null);
        StasExchange read = (StasExchange) StasExchange.MESSAGE_HANDLER.getStasObject(reader.read());

        assertEquals("TEX", read.getName());
        assertEquals("L", read.getTicketType());
    }

    @Test
    public void byteArrayChannelReadsBackWhatItWrote() throws IOException {
        StasExchange sent = new StasExchange();
        sent.setName("TEX");
        sent.setISOCode("XTEX");
        sent.setGuid(GUID.fromString("6F9619FF-8B86-D011-B42D-00C04FC964FF"));
        sent.setMiniumNumberOfDecimalsForAveragePrice(3);
        byte[] buffer = new byte[1000];

        sent.send(new StasByteArrayMessageChannel(buffer, 0, null));
        StasMessage received = new StasByteArrayMessageChannel(buffer, 0, null).read();

        StasExchange read = (StasExchange) StasExchange.MESSAGE_HANDLER.getStasObject(received);
        assertEquals("TEX", read.getName());
        assertEquals("XTEX", read.getISOCode());
        assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", read.getGuid().toString());
        assertEquals(3, read.getMiniumNumberOfDecimalsForAveragePrice());
    }

    @Test
    public void loginDetailsReachThePeerButAreMaskedInTheSendersLog() throws Exception {
        Login login = new Login("trader1", "secret", null, PasswordEncryptionType.NO_ENCRYPTION, "TESTAPP", 1,
                "1.0", "1.0", null, false, "N");
        ByteArrayOutputStream log = new ByteArrayOutputStream();

        login.send(new StasMessageSocketChannel(sockets.client, new MessageLogger(log, "stas")), true);
        StasMessage received = new StasMessageSocketChannel(sockets.server, null).read();

        assertEquals("trader1", received.getValue("Usr"));
        assertEquals("secret", received.getValue("Pwd"));
        String logged = log.toString("ISO-8859-1");
        assertTrue(logged, logged.contains("Pwd=******\u0001"));
        assertFalse(logged, logged.contains("secret"));
        assertFalse(logged, logged.contains("Usr=trader1"));
    }

    // ---------------------------------------------------------------- malformed input

    private void sendFrame(int length, String body) throws IOException {
        DataOutputStream out = new DataOutputStream(sockets.client.getOutputStream());
        out.writeShort(length);
        out.write(body.getBytes("ISO-8859-1"));
        out.flush();
    }

    @Test
    public void socketChannelRejectsAMessageWithoutMessageId() throws IOException {
        String body = "Ex=TEX\u0001C=BOND\u0001";
        sendFrame(body.length(), body);
        try {
            new StasMessageSocketChannel(sockets.server, null).read();
            fail("message without Msg accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("Message ID"));
        }
    }

    @Test
    public void socketChannelRejectsALengthBeyondItsBuffer() throws IOException {
        sendFrame(30000, "Msg=3664\u0001");
        try {
            new StasMessageSocketChannel(sockets.server, null).read();
            fail("oversized message accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("30000"));
        }
    }

    @Test
    public void byteArrayReaderRejectsAValueWithoutTag() throws IOException {
        byte[] frame = "..Msg=3664\u0001orphan\u0001".getBytes("ISO-8859-1");
        frame[0] = 0;
        frame[1] = (byte) (frame.length - 2);
        try {
            new StasByteArrayMessageChannel(frame, 0, null).read();
            fail("value without tag accepted");
        } catch (IOException expected) {
            assertEquals("Malformed Message", expected.getMessage());
        }
    }
}

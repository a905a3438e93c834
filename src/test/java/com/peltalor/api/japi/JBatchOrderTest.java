package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peltalor.DemoStasLog;
import com.peltalor.api.OrderType;
import com.peltalor.api.StartupParams;
import com.peltalor.stas.StasLogConnection;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.logging.LoggingUtils;

import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Batch (wholesale) orders as the host reports them: each leg is an order carrying the batch's
 * type and id, and the client groups the legs under one batch order. The host's messages are
 * replayed from a STAS message log into a log session, after the demo reference data.
 */
public class JBatchOrderTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private StasLogConnection connection;
    private JLogSession session;

    @Before
    public void logDir() throws Exception {
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, folder.newFolder().getPath());
    }

    @After
    public void close() throws Exception {
        if (session != null) {
            while (connection.getState() != Thread.State.WAITING && connection.isAlive()) {
                Thread.sleep(1);
            }
            session.close();
            connection.join(2000);
        }
        System.clearProperty(LoggingUtils.LOG_DIR_PROPERTY);
    }

    /** A host update of one leg: a limit order on DEMO/CRUDE/Jun27 for 3 lots. */
    private static String leg(String id, int side, int stasState, int filled, int batchType, String batchId,
            int sequence) {
        return "Msg=3601\u0001OID=" + id + "\u0001Ex=DEMO\u0001C=CRUDE\u0001CD=Jun27\u0001TA=DEMO1\u0001BS=" + side
                + "\u0001OTy=Limit\u0001TID=2\u0001Pr=75.40\u0001TLt=3\u0001ALt=3\u0001Fil=" + filled + "\u0001Sts="
                + stasState + "\u0001Usr=DEMO\u0001OHSq=" + sequence + "\u0001Seq=" + sequence + "\u0001BtTy="
                + batchType + "\u0001BtID=" + batchId + "\u0001";
    }

    /** Starts a log session on the demo reference data, a block order type and the given messages. */
    private void replay(String... messages) throws Exception {
        String[] log = new String[messages.length + 1];
        log[0] = "Msg=3667\u0001OTy=Block\u0001Ex=DEMO\u0001TID=44\u0001PrR=1\u0001VlR=1\u0001GUID=DEMO-0014\u0001";
        System.arraycopy(messages, 0, log, 1, messages.length);
        connection = new StasLogConnection();
        assertTrue(connection.setLoadDirectory(DemoStasLog.dir(folder, log)));
        session = new JLogSession(connection);
        session.initialise(new StartupParams(), new HashMap<Object, Object>());
    }

    /** Plays the next messages of the log, then lets the Swing thread file the orders. */
    private void play(int messages) throws Exception {
        for (int played = 0; played < messages && connection.hasMoreToLoad(); ) {
            DingoPlayItem item = connection.getLogItem(Integer.MAX_VALUE);
            if (item != null && item.play()) {
                played++;
            }
        }
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private DefaultListModel working() {
        return (DefaultListModel) session.getOrderManager().getWorkingOrders();
    }

    private DefaultListModel completed() {
        return (DefaultListModel) session.getOrderManager().getCompletedOrders();
    }

    /**
     * The two sides of a block trade come in as two orders of one batch: the client lists the batch
     * in their place, with the block order type and the first leg's state, lots and fills.
     */
    @Test
    public void legsOfABlockTradeAreGroupedUnderOneBatchOrder() throws Exception {
        replay(leg("20000", 1, 3, 0, 44, "20000", 1),
                leg("20001", 2, 3, 0, 44, "20000", 2),
                leg("20000", 1, 10, 3, 44, "20000", 3),
                leg("20001", 2, 10, 3, 44, "20000", 4));
        play(20);

        assertEquals(1, working().getSize());
        JBatchOrder batch = (JBatchOrder) working().getElementAt(0);
        assertEquals("20000", batch.getBatchId());
        assertEquals(JBatchOrder.BATCH_TYPE_BLOCK, batch.getBatchType());
        assertEquals("Block", batch.getOrderType().getOrderType());
        assertEquals(2, batch.getSubObjectCount());
        JOrder buy = session.getOrderManager().getOrder("20000");
        JOrder sell = session.getOrderManager().getOrder("20001");
        assertSame(buy, batch.getSubObjects().get(0));
        assertSame(sell, batch.getSubObjects().get(1));
        assertSame(batch, buy.getParentOrder());
        assertSame(batch, sell.getParentOrder());
        assertSame(buy.getOrderInfo(), batch.getOrderInfo());
        assertEquals(3, batch.getOrderInfo().getOrderState());

        play(2);
        assertEquals(8, buy.getOrderInfo().getOrderState());
        assertEquals(8, sell.getOrderInfo().getOrderState());
        assertEquals(3, batch.getOrderInfo().getFilledLots());
        assertEquals(0, working().getSize());
        assertEquals(1, completed().getSize());
        assertSame(batch, completed().getElementAt(0));
        assertFalse(completed().contains(buy) || completed().contains(sell));
    }

    /**
     * A BestX or Prism batch keeps its own summary: it is complete only once every leg is, and it
     * trades the other user's synthetic under an order type named after that user.
     */
    @Test
    public void syntheticBatchCompletesOnlyWhenEveryLegHas() throws Exception {
        replay(leg("20100", 1, 3, 0, 10000, "20100", 1),
                leg("20101", 2, 3, 0, 10000, "20100", 2),
                leg("20100", 1, 10, 3, 10000, "20100", 3),
                leg("20101", 2, 10, 3, 10000, "20100", 4));
        play(21);

        JBatchOrder batch = (JBatchOrder) working().getElementAt(0);
        OrderType type = batch.getOrderType();
        assertEquals("DEMO's BestX", type.getOrderType());
        assertEquals(2, batch.getSubObjectCount());
        assertEquals(8, batch.getSubObjects().get(0).getOrderInfo().getOrderState());
        assertFalse(batch.getOrderInfo().isCompleted());
        assertEquals(0, batch.getOrderInfo().getAmendableFields());

        play(1);
        assertTrue(batch.getOrderInfo().isCompleted());
        assertEquals(0, working().getSize());
        assertSame(batch, completed().getElementAt(0));
    }

    /** Which order types are placed as batches, and under which batch type. */
    @Test
    public void batchTypeOfAnOrderType() {
        int[][] cases = {
            // order type id, batch type, Prism
            {42, 42, 0}, {43, 43, 0}, {44, 44, 0}, {45, 45, 0}, {46, 46, 0},
            {207, 10001, 1}, {208, 10001, 1}, {10009, 10001, 1},
            {10013, 10000, 0}, {10014, 10000, 0},
            {1, -1, 0}, {2, -1, 0}, {49, -1, 0}, {202, -1, 0},
        };
        for (int[] c : cases) {
            OrderType type = new JOrderType("type " + c[0], "DEMO", c[0]);
            assertEquals("batch type of " + c[0], c[1], JOrderManager.getBatchType(type));
            assertEquals("Prism " + c[0], c[2] == 1, JOrderManager.isPrismOrderType(type));
        }
    }
}

package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.DemoStasLog;
import com.peltalor.api.Exchange;
import com.peltalor.api.Order;
import com.peltalor.api.StartupParams;
import com.peltalor.stas.StasLogConnection;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.logging.LoggingUtils;

import java.io.File;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A JSession driven by a STAS message log: the demo reference data, then an order and its fill.
 */
public class JLogSessionTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void logDir() throws Exception {
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, folder.newFolder().getPath());
    }

    @After
    public void clearLogDir() {
        System.clearProperty(LoggingUtils.LOG_DIR_PROPERTY);
    }

    @Test
    public void replayedLogGivesTheSessionItsReferenceDataOrdersAndFills() throws Exception {
        File dir = DemoStasLog.dir(folder,
                "Msg=3601\u0001OID=10000\u0001Ex=DEMO\u0001C=CRUDE\u0001CD=Jun27\u0001TA=DEMO1\u0001BS=1\u0001"
                + "OTy=Limit\u0001TID=2\u0001Pr=75.40\u0001TLt=3\u0001ALt=3\u0001Fil=3\u0001Sts=7\u0001Usr=DEMO\u0001"
                + "OHSq=1\u0001Seq=1\u0001",
                "Msg=3602\u0001FID=F1\u0001OID=10000\u0001Fil=3\u0001Pr=75.40\u0001BS=1\u0001Ex=DEMO\u0001"
                + "C=CRUDE\u0001CD=Jun27\u0001TA=DEMO1\u0001");

        StasLogConnection connection = new StasLogConnection();
        assertTrue(connection.setLoadDirectory(dir));
        JLogSession session = new JLogSession(connection);
        session.initialise(new StartupParams(), new HashMap<Object, Object>());
        int played = 0;
        while (connection.hasMoreToLoad()) {
            DingoPlayItem item = connection.getLogItem(Integer.MAX_VALUE);
            if (item != null && item.play()) {
                played++;
            }
        }

        assertEquals(19, played);
        assertTrue(session.isDownloadComplete());
        JRefDataManager refData = session.getRefDataManager();
        Exchange demo = refData.getExchange("DEMO");
        assertEquals(3, demo.getCommodity("CRUDE").getTradables().getSize());
        assertEquals(3, demo.getCommodity("BOND").getTradables().getSize());
        assertNotNull(demo.getOrderType("Market"));
        assertNotNull(demo.getOrderType("Limit"));
        assertNotNull(refData.getTraderAccount("DEMO1"));

        // The order lists are filled on the Swing thread.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, session.getOrderManager().getOrders().getSize());
        Order order = (Order) session.getOrderManager().getOrders().getElementAt(0);
        assertEquals(refData.getTradableFromCode("DEMO/CRUDE/Jun27"), order.getTradable());
        assertEquals(3, order.getOrderInfo().getFilledLots());
        assertEquals(1, order.getFills().getSize());

        // Closing the session ends the connection's thread.
        while (connection.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        session.close();
        connection.join(2000);
        assertFalse(connection.isAlive());
    }
}

/*
 * Queues a buy order on the bond future before the session holds any order ids, checks that it
 * carries a temporary id, then feeds a list of pre-allocated ids into the session. The test passes
 * once the same order object reports the first id of that list. The queue therefore has to update
 * the order it handed back rather than replace it, since that reference is the one being polled.
 */
package com.peltalor.api.japi;

import static com.peltalor.api.japi.DemoHost.await;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.BuySell;
import com.peltalor.api.OrderSpecification;
import com.peltalor.stas.StasOrderType;
import com.peltalor.stas.StasPreAllocatedOrderIDs;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * An order placed before the host has sent the session its order ids waits in the session's order
 * queue under a temporary id and is sent with the first id that comes.
 */
public class OrderQueueTest {

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    @Test
    public void aQueuedOrderTakesTheIdThatComesAfterAnotherSessionClosed() throws Exception {
        // A second session is started and closed before anything is queued, so the queue of the
        // test's own session must still take ids after another session in the process has closed.
        RefDataFixture other = new RefDataFixture();
        other.before();
        other.after();

        // Registers a "Limit" order type on the test exchange so that getOrderType("Limit") below
        // finds it.
        RefDataFixture.send(StasOrderType.MESSAGE_HANDLER, "3667", "OTy", "Limit", "Ex", RefDataFixture.EXCHANGE,
                "TID", "2", "PrR", "1", "VlR", "1");
        JTradable bond = fixture.bond();
        OrderSpecification spec = new OrderSpecification(BuySell.BUY, bond, fixture.account("ACC1"),
                bond.getExchange().getOrderType("Limit"),
                bond.getPriceFor(99.0), null, 1, false, 0, null, null);
        final JOrder order = fixture.session.getOrderManager().getOrderQueue().queueRequest(spec);
        // The assertion message is the id itself, so a failure shows which id the queued order
        // got.
        assertTrue(order.getOrderInfo().getPATSId(), order.getOrderInfo().getPATSId().contains("Temp"));

        StasPreAllocatedOrderIDs ids = new StasPreAllocatedOrderIDs();
        ids.setOrderIds(Arrays.asList("77", "78"));
        StasPreAllocatedOrderIDs.MESSAGE_HANDLER.newMessage(ids.getStasMessage(), null);
        // "77" is the first id of the two delivered, and await polls until the queued order
        // reports it.
        await("the queued order's id", () -> "77".equals(order.getOrderInfo().getPATSId()));
    }
}

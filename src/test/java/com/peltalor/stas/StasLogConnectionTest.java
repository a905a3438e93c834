package com.peltalor.stas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.DemoStasLog;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.dingo.MessageList;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.dingo.MessageLogger.LogMessageTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The log player side of StasLogConnection: loading a message log with filters, handing items out
 * by sequence number, playing and saving them.
 */
public class StasLogConnectionTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static List<DingoPlayItem> loadAll(StasLogConnection player) throws Exception {
        List<DingoPlayItem> items = new ArrayList<DingoPlayItem>();
        while (player.hasMoreToLoad()) {
            DingoPlayItem item = player.getLogItem(Integer.MAX_VALUE);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private static Map<String, Pattern> filter(String key, String regex) {
        return Collections.singletonMap(key, Pattern.compile(regex));
    }

    @Test
    public void filteredMessagesAreSkippedAndItemsWaitForTheirSequence() throws Exception {
        Object[][] cases = {
            { null, Arrays.asList(0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L) },
            { filter("Commodity", "CRUDE"), Arrays.asList(0L, 1L, 2L, 3L, 4L, 6L, 7L, 8L, 12L, 13L, 14L, 15L, 16L) },
            { filter("Contract", "Jun27"), Arrays.asList(0L, 1L, 2L, 3L, 4L, 5L, 7L, 10L, 12L, 13L, 14L, 15L, 16L) },
            { filter("Exchange", "OTHER"), Arrays.asList(0L, 1L, 2L, 12L, 15L, 16L) },
        };
        for (Object[] c : cases) {
            StasLogConnection player = new StasLogConnection();
            assertTrue(player.setLoadDirectory(DemoStasLog.dir(folder)));
            @SuppressWarnings("unchecked")
            Map<String, Pattern> f = (Map<String, Pattern>) c[0];
            player.setFilter(f);

            assertNull(player.getLogItem(-1));
            List<Long> sequences = new ArrayList<Long>();
            for (int seq = 0; player.hasMoreToLoad(); seq++) {
                DingoPlayItem item = player.getLogItem(seq);
                if (item != null) {
                    assertEquals(seq, item.getHeader().getSequence());
                    sequences.add(item.getHeader().getSequence());
                }
            }
            assertEquals(String.valueOf(f), c[1], sequences);
        }
    }

    @Test
    public void onlyEnabledReceivedItemsArePlayed() throws Exception {
        File dir = folder.newFolder();
        try (OutputStream out = new FileOutputStream(new File(dir, "comms.log"))) {
            MessageLogger log = new MessageLogger(out, "stas");
            log.log("Msg=3664\u0001Ex=RECD\u0001", LogMessageTag.RECEIVED_MESSAGE);
            log.log("Msg=3664\u0001Ex=SENT\u0001", LogMessageTag.SENT_MESSAGE);
            log.log("Msg=3664\u0001Ex=OFF\u0001", LogMessageTag.RECEIVED_MESSAGE);
        }

        final StasLogConnection player = new StasLogConnection();
        final List<String> handled = new ArrayList<String>();
        StasObjectListener<StasExchange> listener = new StasObjectListener<StasExchange>() {
            public void newObject(StasExchange exchange, StasConnection connection) {
                if (connection == player) {
                    handled.add(exchange.getDestination());
                }
            }
        };
        MessageList served = new MessageList();
        StasLogConnection serverPlayer = new StasLogConnection(served);
        StasExchange.MESSAGE_HANDLER.addListener(listener);
        try {
            for (StasLogConnection p : Arrays.asList(player, serverPlayer)) {
                p.setLoadDirectory(dir);
                for (DingoPlayItem item : loadAll(p)) {
                    item.setEnabled(!item.getOriginalMessage().contains("OFF"));
                    assertTrue(item.play());
                }
            }
        } finally {
            StasExchange.MESSAGE_HANDLER.removeListener(listener);
        }

        assertEquals(Collections.singletonList("RECD"), handled);
        List<String> texts = new ArrayList<String>();
        for (String text : served) {
            texts.add(text);
        }
        assertEquals(Collections.singletonList("Msg=3664\u0001Ex=RECD\u0001"), texts);
    }

    @Test
    public void savedItemsReloadWithTheirMessagesAndLogTimes() throws Exception {
        StasLogConnection player = new StasLogConnection();
        player.setLoadDirectory(DemoStasLog.dir(folder));
        File saveDir = folder.newFolder();
        player.setSaveDirectory(saveDir);
        List<DingoPlayItem> items = loadAll(player);
        for (DingoPlayItem item : items) {
            player.save(item);
        }

        StasLogConnection reloaded = new StasLogConnection();
        reloaded.setLoadDirectory(saveDir);
        List<DingoPlayItem> again = loadAll(reloaded);

        assertEquals(17, again.size());
        for (int i = 0; i < items.size(); i++) {
            assertEquals(items.get(i).getOriginalMessage(), again.get(i).getOriginalMessage());
            assertEquals(items.get(i).getHeader().getLogTime(), again.get(i).getHeader().getLogTime());
            assertEquals(items.get(i).toString(), again.get(i).toString());
        }
    }

    @Test
    public void dingoFilterHidesItemsByPatternAndMessageId() throws Exception {
        Map<String, Pattern> patterns = new HashMap<String, Pattern>();
        patterns.put("Commodity", Pattern.compile("CR.*"));
        patterns.put("Contract", Pattern.compile("Mar27"));
        Object[][] cases = {
            // currency hidden by id, BOND by commodity, the other CRUDE dates by contract
            { new DingoFilter(patterns, Collections.singleton("3661")), Arrays.asList(2L, 5L, 7L, 8L, 9L, 10L, 11L) },
            // a pattern must match the whole value
            { new DingoFilter(filter("Commodity", "CR"), null), Arrays.asList(4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L) },
        };
        StasLogConnection player = new StasLogConnection();
        player.setLoadDirectory(DemoStasLog.dir(folder));
        List<DingoPlayItem> items = loadAll(player);
        for (Object[] c : cases) {
            List<Long> filteredOut = new ArrayList<Long>();
            for (DingoPlayItem item : items) {
                if (item.isFilteredOut((DingoFilter) c[0])) {
                    filteredOut.add(item.getHeader().getSequence());
                }
            }
            assertEquals(c[1], filteredOut);
        }
    }
}

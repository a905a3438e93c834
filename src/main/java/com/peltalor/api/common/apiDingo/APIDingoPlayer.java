package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JSession;
import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.DingoPlayItem;
import com.peltalor.util.dingo.DingoPlayer;
import com.peltalor.util.dingo.LogPlayerItemCreator;
import com.peltalor.util.dingo.MessageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * Replays the API calls a session logged to its "japi" message log (japi.log, written by
 * {@link JSession#logForDingo(APIDingoPlayItem)}) on a session: order placements, amendments and
 * cancellations are made again, in log order. The order ids in the log are those of the orders
 * first placed; an amendment or cancellation of a logged id goes to the order its placement made
 * when replayed, or else to the session's order of that id.
 */
public class APIDingoPlayer implements DingoPlayer {

    private static final Logger logger = Logger.getLogger(APIDingoPlayer.class);

    private static final String LOG_NAME = "japi";
    private static final String LOG_FILE = "japi.log";
    private static final int MAX_MESSAGE = 65536;

    private final JSession session;
    /** The orders placed by replayed placements, by the order id in the log. */
    private final Map<String, Order> replayedOrders = new ConcurrentHashMap<String, Order>();

    private InputStream input;
    private final byte[] buffer = new byte[MAX_MESSAGE];
    private boolean moreToLoad = false;
    private DingoPlayItem cachedItem;
    private MessageLogger saver;
    private Map<String, Pattern> filter;

    public APIDingoPlayer(JSession session) {
        this.session = session;
    }

    public JSession getSession() {
        return session;
    }

    public String getDingoPlayerName() {
        return LOG_NAME;
    }

    /**
     * Returns the next logged call if its sequence number is at most the given one; otherwise it is
     * kept until then and null is returned. Calls the filter rejects are skipped.
     */
    public synchronized DingoPlayItem getLogItem(int sequenceNumber) throws Exception {
        if (cachedItem == null) {
            cachedItem = readNext();
        }
        if (cachedItem != null && cachedItem.getHeader().getSequence() <= sequenceNumber) {
            DingoPlayItem result = cachedItem;
            cachedItem = null;
            return result;
        }
        return null;
    }

    public synchronized boolean hasMoreToLoad() {
        return moreToLoad || cachedItem != null;
    }

    /**
     * @return a creator for each kind of call: a placement, an amendment and a cancellation
     */
    public List<LogPlayerItemCreator> getCreators() {
        List<LogPlayerItemCreator> result = new ArrayList<LogPlayerItemCreator>();
        result.add(new Creator(APIPlaceOrderPlayItem.KIND));
        result.add(new Creator(DingoAmendPlayItem.KIND));
        result.add(new Creator(DingoCancelPlayItem.KIND));
        return result;
    }

    public void save(DingoPlayItem item) throws IOException {
        item.reCreateMessage();
        saver.log(item.getOriginalMessage(), item.getHeader());
    }

    /**
     * Opens japi.log in the directory, closing any log opened before.
     */
    public synchronized boolean setLoadDirectory(File directory) {
        closeInput();
        cachedItem = null;
        try {
            input = new FileInputStream(new File(directory, LOG_FILE));
            moreToLoad = true;
            return true;
        } catch (FileNotFoundException e) {
            logger.error("Cannot open the API log in " + directory, e);
            moreToLoad = false;
            return false;
        }
    }

    /**
     * Creates japi.log in the directory, replacing any there.
     */
    public void setSaveDirectory(File directory) throws FileNotFoundException {
        saver = new MessageLogger(new FileOutputStream(new File(directory, LOG_FILE)), LOG_NAME);
    }

    public String[] getFilterKeys() {
        return APIDingoPlayItem.FILTER_KEYS.clone();
    }

    public synchronized void setFilter(Map<String, Pattern> filter) {
        this.filter = filter;
    }

    // ------------------------------------------------------------- lookups for the items

    /**
     * Notes the order a replayed placement made for the logged order id.
     */
    void mapOrder(String loggedOrderId, Order order) {
        if (loggedOrderId != null && order != null) {
            replayedOrders.put(loggedOrderId, order);
        }
    }

    /**
     * @return the order replayed for the logged id, or else the session's order of that id
     * @throws OrderException if there is none
     */
    Order findOrder(String loggedOrderId) throws OrderException {
        Order order = loggedOrderId == null ? null : replayedOrders.get(loggedOrderId);
        if (order == null && loggedOrderId != null) {
            order = session.getOrderManager().getOrder(loggedOrderId);
        }
        if (order == null) {
            throw new OrderException("Unknown order " + loggedOrderId);
        }
        return order;
    }

    /**
     * @return the session's tradable of the exchange, commodity and contract date, or null
     */
    Tradable findTradable(String exchangeName, String commodityName, String contract) {
        if (exchangeName == null || commodityName == null || contract == null) {
            return null;
        }
        Exchange exchange = session.getRefDataManager().getExchange(exchangeName);
        if (exchange == null) {
            return null;
        }
        Commodity commodity = exchange.getCommodity(commodityName);
        if (commodity == null) {
            return null;
        }
        ListModel tradables = commodity.getTradables();
        for (int i = 0; i < tradables.getSize(); i++) {
            Tradable t = (Tradable) tradables.getElementAt(i);
            if (contract.equals(t.getDate())) {
                return t;
            }
        }
        return null;
    }

    /**
     * @throws OrderException if the session does not know the account
     */
    TraderAccount findTraderAccount(String name) throws OrderException {
        TraderAccount account = name == null ? null : session.getRefDataManager().getTraderAccount(name);
        if (account == null) {
            throw new OrderException("Unknown trader account " + name);
        }
        return account;
    }

    // ------------------------------------------------------------- reading the log

    /**
     * @return the next call of the log that passes the filter, or null at its end
     */
    private DingoPlayItem readNext() {
        while (input != null) {
            DingoLogHeader header;
            try {
                header = MessageLogger.read(buffer, 0, input);
            } catch (IOException e) {
                logger.error("Cannot read the API log", e);
                header = null;
            }
            if (header == null) {
                closeInput();
                break;
            }
            Map<String, String> fields = APIDingoPlayItem.decode(new String(buffer, 0, header.getLen()));
            if (!passFilter(fields)) {
                continue;
            }
            APIDingoPlayItem item = createItem(fields, header);
            if (item == null) {
                logger.warn("Skipping unknown API call in log: " + fields.get(APIDingoPlayItem.API));
                continue;
            }
            return item;
        }
        moreToLoad = false;
        return null;
    }

    /**
     * A key absent from the call is not checked; a present value must match all of its pattern.
     */
    private boolean passFilter(Map<String, String> fields) {
        if (filter == null) {
            return true;
        }
        for (Map.Entry<String, Pattern> e : filter.entrySet()) {
            String value = fields.get(e.getKey());
            if (value != null && e.getValue() != null && !e.getValue().matcher(value).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the item of the kind named by the fields, or null for an unknown kind
     */
    private APIDingoPlayItem createItem(Map<String, String> fields, DingoLogHeader header) {
        String kind = fields.get(APIDingoPlayItem.API);
        if (APIPlaceOrderPlayItem.KIND.equals(kind)) {
            return new APIPlaceOrderPlayItem(this, fields, header);
        } else if (DingoAmendPlayItem.KIND.equals(kind)) {
            return new DingoAmendPlayItem(this, fields, header);
        } else if (DingoCancelPlayItem.KIND.equals(kind)) {
            return new DingoCancelPlayItem(this, fields, header);
        }
        return null;
    }

    private void closeInput() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                logger.warn("Cannot close the API log", e);
            }
            input = null;
        }
    }

    /**
     * Makes empty calls of one kind, to be filled in the player.
     */
    private class Creator implements LogPlayerItemCreator {

        private final String kind;

        Creator(String kind) {
            this.kind = kind;
        }

        public DingoPlayItem createReceived(long sequence) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put(APIDingoPlayItem.API, kind);
            DingoLogHeader header = new DingoLogHeader(sequence, 0,
                    MessageLogger.LOG_TIME_FORMAT.get().format(new Date()), MessageLogger.LogMessageTag.SENT_MESSAGE);
            return createItem(fields, header);
        }

        @Override
        public String toString() {
            return kind;
        }
    }
}

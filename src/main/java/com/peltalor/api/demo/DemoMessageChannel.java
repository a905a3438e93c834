/*
 * Stands in for a network message channel: the constructor loads recorded received messages from
 * the demo file into a blocking queue, and read hands them out one at a time, waiting while the
 * queue is empty. write answers only message 3341, queuing a message that carries 20 preallocated
 * order IDs, and addStasMessage lets other demo code enqueue more. A session listener starts the
 * order generator on one thread once the session reaches state 3, and new demo orders go to the
 * order router.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Session;
import com.peltalor.api.SessionEvent;
import com.peltalor.api.SessionListener;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.stas.ApiNewOrder;
import com.peltalor.stas.MessageChannel;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasPreAllocatedOrderIDs;
import com.peltalor.util.DaemonThreadFactory;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class DemoMessageChannel implements MessageChannel{

    private static final Logger logger = Logger.getLogger(DemoMessageChannel.class);
    /**
     * Unbounded queue that feeds read; it is filled by the file load and through addStasMessage,
     * which write also uses.
     */
    private BlockingQueue<StasMessage> queue = new LinkedBlockingQueue<StasMessage>();
    private MessageLogger msgLogger;
    private DemoOrderRouter orderRouter;
    private DemoOrderGenerator orderGenerator;
    private ExecutorService executor;
    private Session session;
    
    public DemoMessageChannel(final Session session, MessageLogger msgLogger) {
        this.msgLogger = msgLogger;
        this.session = session;
        orderRouter = new DemoOrderRouter(session, this);
        // Runs before the listener is added, so the recorded messages sit ahead of anything the
        // generator queues later.
        getStasMessages();
        session.addSessionListener(new SessionListener(){
            @Override
            public synchronized void stateChanged(SessionEvent evt) {
                // The order generator starts only once, on the first event of type 0 seen while
                // the session state is 3; the listener then removes itself, and an event already
                // on its way from another thread finds the generator started.
                if ((orderGenerator == null) && (evt.getType() == 0) &&
                    (session.getSessionState() == 3)) {
                    // create price message generator and start it
                    orderGenerator = DemoOrderGenerator.getInstance();
                    orderGenerator.setDemoSocket(DemoMessageChannel.this);
                    orderGenerator.setSession(session);
                    executor = Executors.newFixedThreadPool(1, new DaemonThreadFactory("DemoPriceMessageGenerator"));
                    executor.execute(orderGenerator);
                    session.removeSessionListener(this);
                }
            }

            @Override
            public void forcedLogout(String reason) {
            }
        });
    }

    public StasMessage read() throws IOException {
        StasMessage stasMessage = null;
        try {
            // Blocks until a message is queued; an interrupt is swallowed and read returns null.
            stasMessage = queue.take();
        } catch (Exception ignore) {
            // ignored
        } 
        return stasMessage;
    }

    public void write(StasMessage message) throws IOException {
        String msgID = message.getValue("Msg");
        // Every other message is dropped; a 3341 request is answered by queuing the ID batch,
        // which the reader later receives from read.
        if (msgID.compareTo("3341") == 0) {
            List<String> orderIDs = createOrderIDs();
            // An empty list, returned when no next ID is known, queues no reply.
            if (orderIDs.size() > 0) {
                StasPreAllocatedOrderIDs oIDs = new StasPreAllocatedOrderIDs();
                oIDs.setOrderIds(orderIDs);
                addStasMessage(oIDs.getStasMessage());
            }
        }
    }

    public boolean isConnected() {
        return true;
    }

    public void close() throws IOException {
        // ignored
    }

    public void addDemoOrder(ApiNewOrder newOrderMsg) {
        orderRouter.handleNewOrder(newOrderMsg, null);
    }

    public void addStasMessage(StasMessage stasMessage) {
        queue.add(stasMessage);
    }
    
    private List<String> createOrderIDs() {
        List<String> orderIDs = new ArrayList<String>();
        
        // Value from the order queue; the IDs start 20 above it, so "500" yields 520 through 539.
        String lastOrderID = ((JOrderManager)session.getOrderManager()).getOrderQueue().queryNextAvailableOrderId();
        int nextOrderID = 1000000;
        if (lastOrderID != null) {
            try {
                // A value that is not an integer keeps the 1000000 default, giving 1000000 through
                // 1000019.
                nextOrderID = Integer.valueOf(lastOrderID) + 20;
            } catch (Exception ignore){
                // ignored
            }
            for (int i = 0; i < 20; i++) {
                orderIDs.add(String.valueOf(nextOrderID++));
            }
        }
        
        return orderIDs;
    }
    
    private void getStasMessages() {
        try {
            FileReader   fileReader   = new FileReader(DemoContext.INSTANCE.getStasFile());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Only lines with "recd" after the first character are replayed; everything from
                // the first "Msg" onward becomes the message body.
                if (line.indexOf("recd") > 0) {
                    // Appends an SOH (0x01) terminator, which the lengths below exclude. A
                    // matching line without "Msg" throws here, outside the inner try, and that
                    // ends the whole load through the outer catch.
                    line = line.substring(line.indexOf("Msg")) + (char)0x1;
                    StasMessage stasMessage = null;
                    try {
                        stasMessage = new StasMessage();
                        byte[] inBuffer = line.getBytes();
                        stasMessage.populateValues(inBuffer,line.length() - 1);
                        logMessage(inBuffer, 0, line.length() - 1, MessageLogger.LogMessageTag.RECEIVED_MESSAGE);
                        // Messages that fail to parse are skipped, and the rest keep their file
                        // order in the queue.
                        queue.add(stasMessage);
                    } catch (Exception ignore) {
                        // ignored
                    }
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            logger.error("Error while reading " + DemoContext.INSTANCE.getStasFile());
        }
    }

    private void logMessage(byte[] message, int offset, int len, MessageLogger.LogMessageTag tag) {
        // Logging is optional; a failed write is reported to the log and never reaches the caller.
        if (msgLogger != null) {
            try {
                msgLogger.log(message, offset, len, tag);
            } catch (IOException ioe) {
                logger.error("Error while logging stas message");
            }
        }
    }
}

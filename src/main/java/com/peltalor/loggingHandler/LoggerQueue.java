package com.peltalor.loggingHandler;

import com.peltalor.msghandler.pricemsgs.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Writes price message statistics off the price thread: {@link #log(Message)} only queues the
 * message with the time it arrived, and a daemon thread started by {@link #startQueue()} writes
 * one line per message to the log4j logger of this class at INFO: "id,message class,arrival time
 * in ms,ms spent waiting in the queue".
 */
public class LoggerQueue {

    private static final Logger logger = Logger.getLogger(LoggerQueue.class);

    private static final LoggerQueue INSTANCE = new LoggerQueue();

    /**
     * The queue is unbounded, so log never blocks or drops. The queue grows while the writer is
     * stopped or behind.
     */
    private final BlockingQueue<Entry> queue = new LinkedBlockingQueue<Entry>();
    private Thread writer;

    private LoggerQueue() {
    }

    public static LoggerQueue getLogger() {
        return INSTANCE;
    }

    /**
     * Starts the writer thread; later calls do nothing while it runs.
     */
    public synchronized void startQueue() {
        // If the thread has died, a new one is started. The queue is kept, so pending entries are
        // still written.
        if (writer != null && writer.isAlive()) {
            return;
        }
        writer = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // This blocks until an entry arrives.
                        Entry entry = queue.take();
                        // The wait runs from the log call to the moment the entry is written.
                        long waited = System.currentTimeMillis() - entry.received;
                        logger.info(entry.message.getID() + "," + entry.message.getClass().getSimpleName() + ","
                                + entry.received + "," + waited);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the writer. Entries still queued stay there until
                    // startQueue runs again.
                    Thread.currentThread().interrupt();
                }
            }
        }, "LoggerQueue");
        // As a daemon, the thread does not keep the JVM alive, and entries still queued at exit
        // are never written.
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Queues a message to be written.
     */
    public void log(Message message) {
        // The queue handles concurrency, so this needs no lock. Messages logged before startQueue
        // are written once the thread starts.
        queue.add(new Entry(message, System.currentTimeMillis()));
    }

    private static class Entry {
        final Message message;
        final long received;

        Entry(Message message, long received) {
            this.message = message;
            this.received = received;
        }
    }
}

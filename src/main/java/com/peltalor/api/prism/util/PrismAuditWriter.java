package com.peltalor.api.prism.util;

import com.peltalor.util.logging.LoggingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Writes the prism audit trail: one entry per change made to a prism strategy, appended to
 * {@value #AUDIT_FILE_NAME} in the log directory. Entries are queued by {@link #push(String[])} and
 * written on a daemon thread, so callers never wait on the file.
 */
public final class PrismAuditWriter {

    private static final Logger logger = Logger.getLogger(PrismAuditWriter.class);

    /** Name of the audit file in the log directory. */
    static final String AUDIT_FILE_NAME = "prismAudit.log";

    /** Entries are dropped while this is false. Set for the whole process. */
    public static boolean PRISM_AUDITING_ENABLED = false;

    /**
     * Unbounded, so push never blocks; the single writer thread is the only consumer.
     */
    private static final BlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>();

    private static Thread writerThread;

    private PrismAuditWriter() {
    }

    /**
     * Queues one audit entry. Nothing is queued while auditing is disabled.
     *
     * @param entry the strategy code, its display name and the text of the change
     */
    public static void push(String[] entry) {
        // A null entry is ignored rather than queued.
        if (!PRISM_AUDITING_ENABLED || entry == null) {
            return;
        }
        // A copy, so changes the caller makes to its array after push do not reach the file.
        queue.add(entry.clone());
        startWriter();
    }

    /**
     * Synchronized so concurrent first pushes start only one writer.
     */
    private static synchronized void startWriter() {
        if (writerThread == null) {
            writerThread = new Thread(new Runnable() {
                public void run() {
                    writeEntries();
                }
            }, "PrismAuditWriter");
            // Daemon, so entries still queued when the JVM exits are lost.
            writerThread.setDaemon(true);
            writerThread.start();
        }
    }

    /**
     * Writes queued entries as they come, each on its own line: the time, then the entry's fields,
     * separated by tabs. The file is flushed after each entry.
     */
    private static void writeEntries() {
        File file = new File(LoggingUtils.getInstance().getLogDir(), AUDIT_FILE_NAME);
        // Used only on the writer thread, so the format is never shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Writer out = null;
        try {
            // Opened in append mode, so entries of earlier runs are kept.
            out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            while (true) {
                String[] entry = queue.take();
                StringBuilder line = new StringBuilder(format.format(new Date()));
                for (String field : entry) {
                    // A null field is written as the text "null".
                    line.append('\t').append(field);
                }
                out.write(line.append(System.lineSeparator()).toString());
                // Flushed each time, so an entry is on disk before the next one is taken.
                out.flush();
            }
        } catch (IOException e) {
            // Auditing stops rather than let entries pile up with nowhere to go.
            logger.error("Cannot write the prism audit file " + file + "; prism auditing stopped", e);
            // Later pushes are then dropped at once.
            PRISM_AUDITING_ENABLED = false;
            queue.clear();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the writer.
            Thread.currentThread().interrupt();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing more to write
                }
            }
        }
    }
}

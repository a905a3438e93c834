/*
 * Listens to a Swing ListModel and writes every add, remove or change event to a log4j logger at
 * debug level, followed by the whole current call stack and a separator line, so the code that
 * changed the list can be traced. A static initializer sets up one logger for the class with an
 * appending file appender; every instance writes through it.
 */
package com.peltalor.util;

import java.io.IOException;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Logs changes to a ListModel, together with the current stack trace,
 * to a file.
 *
 */
public class LoggerListModelListener implements ListDataListener {

    /**
     * Shared by all instances and assigned in the static block on both the success and the failure
     * path, so it is not null once the class is loaded.
     */
    private static Logger logger;
    private static final String FILE_NAME = "c:/LoggerListModelListener.log";

    //Static block to initialize the logging object

    static {
        PatternLayout layout = new PatternLayout("%d %-5p [%c{1}] %m%n");
        FileAppender fileAppender;
        try {
            // The true argument opens the file in append mode, so entries from earlier runs are
            // kept.
            fileAppender = new FileAppender(layout, FILE_NAME, true);
            fileAppender.setName("FileLogger");
            fileAppender.setLayout(new PatternLayout("%d %-5p [%c{1}] %m%n"));
            fileAppender.setThreshold(Level.DEBUG);
            fileAppender.setAppend(true);
            fileAppender.activateOptions();
            logger = Logger.getLogger(LoggerListModelListener.class);
            logger.addAppender(fileAppender);

        } catch (IOException e) {
            // On failure logger has no file appender, so entries go only to the
            // appenders configured elsewhere.
            e.printStackTrace();
            logger = Logger.getLogger(LoggerListModelListener.class);
        }
    }

    /**
     * Registration happens here, so creating an instance is enough to start logging; nothing in
     * this class removes the listener again.
     */
    public LoggerListModelListener(ListModel listModel) {
        listModel.addListDataListener(this);
    }

    @Override
    public void contentsChanged(ListDataEvent evt) {
        log(evt, "contentsChanged");
    }

    @Override
    public void intervalAdded(ListDataEvent evt) {
        log(evt, "intervalAdded");
    }

    @Override
    public void intervalRemoved(ListDataEvent evt) {
        log(evt, "intervalRemoved");
    }

    public void log(ListDataEvent evt, String methodName) {

        int startIndex = evt.getIndex0();
        int endIndex = evt.getIndex1();
        Object source = evt.getSource(); // what was changed

        StringBuffer buffer = new StringBuffer();
        buffer.append("[" + methodName + "] ");
        buffer.append("; event type: " + evt.getType());
        buffer.append("; event class: " + evt.getClass());
        buffer.append("; startIndex: " + startIndex);
        buffer.append("; endIndex: " + endIndex);
        buffer.append("; source: " + source);

        logger.debug(buffer.toString());
        printStack();
        logger.debug(
         "-----------------------------------------------------------------");
    }

    public void printStack() {
        StackTraceElement[] stackTrace
         = Thread.currentThread().getStackTrace();
        // The first entries are usually Thread.getStackTrace, printStack and log themselves; the
        // frames that fired the event follow below them.
        for (int i = 0; i < stackTrace.length; i++) {
            logger.debug(stackTrace[i]);
        }
    }
}

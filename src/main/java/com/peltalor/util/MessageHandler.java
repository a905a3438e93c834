package com.peltalor.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Receives the user messages raised by the API and writes each one to the log at the level that
 * matches its severity.
 */
public class MessageHandler {

    private static final Logger logger = Logger.getLogger(MessageHandler.class);

    /**
     * Created eagerly. getMessageHandler always returns this instance, even when subclasses exist.
     */
    private static final MessageHandler INSTANCE = new MessageHandler();

    protected MessageHandler() {
    }

    public static MessageHandler getMessageHandler() {
        return INSTANCE;
    }

    /**
     * Raises a warning from the given source.
     */
    public static void warn(String text, String source) {
        // Warnings raised here never carry a title.
        getMessageHandler().addMessage(new Message(Message.MessageSeverity.WARNING, source, text));
    }

    /**
     * Handles a message: INFO and SUCCESS are logged at INFO, WARNING at WARN, FAILURE and ALERT at
     * ERROR. The line reads "[source] title: text".
     */
    public void addMessage(Message message) {
        StringBuilder line = new StringBuilder();
        // For example: "[JAPI] Login: failed", or "[JAPI] failed" without a title.
        line.append('[').append(message.getSource()).append("] ");
        if (message.getTitle() != null) {
            line.append(message.getTitle()).append(": ");
        }
        line.append(message.getText());
        logger.log(getLevel(message.getSeverity()), line.toString());
    }

    private static Level getLevel(Message.MessageSeverity severity) {
        // A null severity is logged at INFO, because a switch on null would throw.
        if (severity == null) {
            return Level.INFO;
        }
        switch (severity) {
        case WARNING:
            return Level.WARN;
        case FAILURE:
        case ALERT:
            return Level.ERROR;
        // INFO and SUCCESS both log at INFO.
        default:
            return Level.INFO;
        }
    }
}
